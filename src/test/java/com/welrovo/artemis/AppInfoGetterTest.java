/*
 * Exercises the static AppInfoGetter and RootChecker calls the engine makes, each taking the
 * activity and a string and answering a string. The tests cover the manifest package name, a
 * device UUID kept in dummy.dat, the root flag raised by an installed listed package, and the long
 * toast that RootChecker.info shows.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoGetterTest
{
    /**
     * JUnit makes a new test instance per method, so each test gets its own activity built without
     * create.
     */
    private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

    @Test
    public void packageNameIsTheManifests()
    {
        assertEquals("com.welrovo.artemis", AppInfoGetter.getPackageName(activity, ""));
    }

    @Test
    public void deviceUUIDIsKeptInDummyDatUntilItIsRemoved()
    {
        String first = AppInfoGetter.getDeviceUUID(activity, "");
        // 36 is the length of a UUID in its hyphenated text form, and the second call must read
        // the same value back.
        assertEquals(36, first.length());
        assertEquals(first, AppInfoGetter.getDeviceUUID(activity, ""));

        // delete() returning true proves the first call wrote dummy.dat; with it gone, the next
        // call makes a different UUID.
        assertTrue(new File(activity.getFilesDir(), "dummy.dat").delete());
        String second = AppInfoGetter.getDeviceUUID(activity, "");
        assertEquals(36, second.length());
        assertNotEquals(first, second);
    }

    @Test
    public void aListedCrackerPackageMakesTheDeviceRoot()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "cc.madkite.freedom";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);

        // The root flag is the string "1", not a boolean, like every answer these calls give.
        assertEquals("1", AppInfoGetter.isRootDevice(activity, ""));
    }

    @Test
    public void infoShowsTheLongToast()
    {
        RootChecker.info(activity);

        // The duration and the exact text are both checked, so any change to the message must be
        // made here too.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("お使いの端末が正規の状態と判断できませんでした。アプリは起動できません。", ShadowToast.getTextOfLatestToast());
    }
}

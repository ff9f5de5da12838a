/*
 * Checks through Robolectric that BootIniReader.getPublicKey returns the exact key line held in
 * the test asset boot.ini, using an activity that is built but never created.
 */
package com.welrovo;

import static org.junit.Assert.assertEquals;

import android.app.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootIniReaderTest
{
    // The test asset boot.ini writes its key line as the example in BootIniReader does, with a tab.
    @Test
    public void readsTheKeyFromBootIni()
    {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        assertEquals("MadeUpKey+For/Tests0=", BootIniReader.getPublicKey(activity, ""));
    }
}

/*
 * Static accessors that each return a string for a NativeActivity: its package name, the UUID kept
 * by Device, or a "0"/"1" flag derived from RootChecker.pass.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

public class AppInfoGetter
{
    public static String getPackageName(NativeActivity activity, String str)
    {
        return activity.getPackageName();
    }

    public static String getDeviceUUID(NativeActivity activity, String str)
    {
        return Device.getDeviceUUID(activity);
    }

    public static String isRootDevice(NativeActivity activity, String str)
    {
        if(RootChecker.pass(activity))
        {
            return "0";
        }
        return "1";
    }

}

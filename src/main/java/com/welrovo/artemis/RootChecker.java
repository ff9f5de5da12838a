/*
 * Decides whether the app may start. pass returns true only when running "su" throws an
 * IOException and none of four listed package names is installed; info shows a long toast saying
 * the app cannot start.
 */
package com.welrovo.artemis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.IOException;

/**
 * ROOT端末ではAPP起動を阻止するためのクラス。
 */
public final class RootChecker
{
    private static final boolean ENABLED = true;

    public static boolean pass(@NonNull final Context context)
    {
        if (ENABLED)
        {
            final PackageManager pm = context.getPackageManager();
            // Each probe returns true when it finds nothing, so && requires every check to come
            // back clean and stops at the first hit.
            return su() && pkg(pm, "com.noshufou.android.su") && pkg(pm, "eu.chainfire.supersu") && pkg(pm, "com.android.vending.billing.InAppBillingService.LOCK") && pkg(pm, "cc.madkite.freedom");
        }
        else
        {
            return true;
        }
    }

    private static boolean su()
    {
        try
        {
            // A successful exec means an su binary was found; the process is destroyed at once.
            Runtime.getRuntime().exec("su").destroy();
            return false;
        }
        catch (IOException ignored)
        {
            ignored.printStackTrace();
            // no su command found.
            return true;
        }
    }

    private static boolean pkg(final PackageManager pm, final String pkg)
    {
        try
        {
            // A lookup that throws NameNotFoundException means the package is not installed.
            pm.getApplicationInfo(pkg, 0);
            return false;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
            ignored.printStackTrace();
            // package not found.
            return true;
        }
    }

    public static void info(final Context context)
    {
        Toast.makeText(context, "お使いの端末が正規の状態と判断できませんでした。アプリは起動できません。", Toast.LENGTH_LONG).show();
    }

    private RootChecker()
    {
        // インスタンス生成不可
    }
}

/*
 * Reads the calls file line by line, resolves each Class.method to a public static method by
 * reflection, invokes it with the held activity and the optional parameter, and prints the answer.
 * Void methods print the latest toast text instead. After any download_exec call it waits until
 * the download status leaves "0", so the next line sees a finished state.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the native engine's part, which is not here. It holds the engine's
 * NativeActivity (not created: its onCreate would load the engine's library) and calls
 * Class.method(activity, param) for each line of the file named by -Dcalls, printing the answer.
 * Run it with: mvn -q test -Dtest=HostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            // The first space splits name from parameter, so a parameter may hold spaces:
            // "Downloader.file_name_set a b.bin" gives param "a b.bin".
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String param = space < 0 ? "" : line.substring(space + 1);
            // The last dot splits class from method, so every name needs at least one dot.
            int dot = name.lastIndexOf('.');
            Method method = find(classNamed(name.substring(0, dot)), name.substring(dot + 1));
            // One-parameter methods take only the activity; the rest take the activity and the
            // string.
            Object result = method.getParameterCount() == 1
                    ? method.invoke(null, activity)
                    : method.invoke(null, activity, param);
            if (method.getReturnType() == void.class)
            {
                // This may be an earlier call's toast, or null if none was ever shown.
                result = ShadowToast.getTextOfLatestToast();
            }
            System.out.println(name + "(" + param + ") -> " + result);

            // The engine polls the status while a download thread runs.
            if (method.getName().startsWith("download_exec"))
            {
                // Waits at most 60 seconds, then goes on with whatever status is current.
                long end = System.currentTimeMillis() + 60000;
                while ("0".equals(Downloader.download_status_get(activity, "")) && System.currentTimeMillis() < end)
                {
                    Thread.sleep(50);
                }
            }
        }
    }

    private static Class<?> classNamed(String name) throws ClassNotFoundException
    {
        try
        {
            // The artemis package is tried first, so only names missing there, such as
            // BootIniReader, fall back to com.welrovo.
            return Class.forName("com.welrovo.artemis." + name);
        }
        catch (ClassNotFoundException e)
        {
            return Class.forName("com.welrovo." + name);
        }
    }

    private static Method find(Class<?> type, String name) throws NoSuchMethodException
    {
        for (Method method : type.getMethods())
        {
            // The first static method with the name is taken whatever its parameters, so overloads
            // are not told apart.
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()))
            {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}

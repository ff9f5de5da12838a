/*
 * Reads the bundled asset boot.ini as Shift_JIS text and extracts the value written after
 * APK_EXPANSION_FILES_KEY. getPublicKey opens the asset stream and hands it to getString, which
 * buffers every byte and decodes it into one string. It then runs a regex over that text, and any
 * failure is printed and leaves the result null.
 */
package com.welrovo;

import android.app.NativeActivity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//boot.iniにアプリ固有のライセンスキーを記載する
/**
 boot.ini example

 APK_EXPANSION_FILES_KEY	= YOUR_LICENSE_KEY_HERE

**/
public class BootIniReader {
    //boot.ini の内容を大きな文字列として返す
    private static String getString(InputStream is, String encoding) {
        ByteArrayOutputStream bos = null;
        String text = "";

        try {
            byte[] data = new byte[1024];
            int offset = 0;
            int count;

            bos = new ByteArrayOutputStream();
            // read returns -1 at end of stream, which ends the loop; offset sums the bytes read,
            // so it equals the full buffer length decoded below.
            while ((count = is.read(data)) > 0) {
                bos.write(data, 0, count);
                offset += count;
            }
            // An empty asset gives an empty string, while a bad encoding name or a read error
            // returns null instead.
            text = new String(bos.toByteArray(), 0, offset, encoding);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return text;
    }


    /**
     * アプリ固有の公開鍵を "boot.ini"　から取得する
     */
    public static String getPublicKey(NativeActivity activity, String str)
    {
        Context context = activity.getApplicationContext();
        InputStream is = null;
        String publicKey = null;

        try {
            is = context.getAssets().open("boot.ini");
            String boot_ini_text = getString(is, "SJIS");
            // Null or empty text skips the search, so publicKey stays null.
            if (boot_ini_text != null && boot_ini_text.length() > 0){
                // Needs at least one space or tab on each side of '=' (the example above has a tab);
                // the captured value stops at the first character outside letters, digits, '/', '+' and '='.
                Pattern pt = Pattern.compile("APK_EXPANSION_FILES_KEY[ \t]+=[ \t]+([0-9A-Za-z/+=]+)");
                Matcher mt = pt.matcher(boot_ini_text);
                // find stops at the first match, so a later duplicate key line is ignored.
                boolean found = mt.find();
                if(found)
                {
                    publicKey = mt.group(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return publicKey;
    }



}

/*
 * Keeps a random identifier for the app install in the private file dummy.dat. The first call
 * creates a UUID and writes it, and later calls read the stored text back. The file existence
 * check chooses the path, and openFileOutput and openFileInput both resolve dummy.dat in the same
 * getFilesDir directory that the check uses.
 */
package com.welrovo.artemis;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class Device
{
    //初回はランダムなUUIDを生成してファイルに保存し、以降はファイルから読み出す
    public static String getDeviceUUID(Activity activity) {
        String filename = "dummy.dat";
        String uuid = "";
        File file = new File(activity.getFilesDir(), filename);
        if (!file.exists()) {
            //一意にするためのランダムなユニークID
            uuid = UUID.randomUUID().toString();
            FileOutputStream out = null;
            try{
                out = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
                // getBytes uses the platform default charset, and UUID text is only hex digits and
                // hyphens, so it reads back the same. If writing fails, the generated value is
                // still returned but is not kept.
                out.write(uuid.getBytes());
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        else
        {
            FileInputStream input = null;
            InputStreamReader file_reader = null;
            try {
                input = activity.openFileInput(filename);
                file_reader = new InputStreamReader(input);
                BufferedReader buffered_reader = new BufferedReader(file_reader);
                StringBuilder string_builder = new StringBuilder();

                String line;
                // readLine drops line terminators and the lines are joined, so the 36-character
                // UUID, written without a newline, comes back unchanged.
                while ((line = buffered_reader.readLine()) != null) {
                    string_builder.append(line);
                }
                uuid = string_builder.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (file_reader != null) {
                        file_reader.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // If reading fails, an empty string is returned.
        return uuid;
    }

}

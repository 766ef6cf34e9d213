/*
 * Writes text to a new file in a TextScanner folder on external storage and reads a file back into
 * a String. saveText builds a name from the current time plus a random number and returns the full
 * path, or "-1" on failure. readText decodes the file as UTF-8 one character at a time and returns
 * "" on any error.
 */
package co.calnodor.scanner.common.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class TextUtil {
    // save text file

    public static String saveText(String text) {

        // The result of mkdir is not checked; if the folder cannot be made, the write below fails
        // and "-1" is returned.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "TextScanner");
        if (!folder.exists()) {
            folder.mkdir();
        }


        Random random = new Random();
        // A value from 65 to 144 is added to the second-resolution timestamp, so two saves in the
        // same second usually get different names.
        int randomLimitedInt = random.nextInt(80) + 65;

        String nowTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        nowTimeStamp = nowTimeStamp + "_" + randomLimitedInt;

        String strText = Environment.getExternalStorageDirectory().getPath() + File.separator + "TextScanner" + File.separator + "TXT_" + nowTimeStamp + ".txt";
        File textFile = new File(strText);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(textFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(text);
            outputStreamWriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Callers must compare against "-1" to detect failure, because a valid result is
            // always an absolute path.
            strText = "-1";
        } catch (OutOfMemoryError | NullPointerException e) {
            e.printStackTrace();
            System.gc();
            strText = "-1";
        }

        return strText;
    }

    public static String readText(String path) {
        // Anything read before an exception is still returned, so a failure partway through gives
        // partial text rather than an error.
        String ret = "";

        try {
            FileInputStream fin = new FileInputStream(path);

            BufferedReader in = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

            int ch = 0;
            while ((ch = in.read()) != -1) {
                ret = ret + (char) ch;
            }
            fin.close();
        } catch (Exception e) {
            System.out.println(e);
        }

        return ret;
    }
}

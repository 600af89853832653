/*
 * Writes tagged lines to logcat and, while the switch is on, also writes them with a timestamp to
 * a file under OTALog on external storage. setFileName opens the writer, so it must run before i()
 * can write to the file, and closeFile ends it. The file name and switch are static and shared by
 * all instances, while each instance keeps its own writer.
 */
package com.cynobex.Log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmiccomLogWriter {
    File logFile;
    File path;
    private static String logFileName = "inital";
    private FileWriter tempFile;
    private static boolean switchFlag = false;

    public void setFileName(String input) {
        logFileName = input;
        try {
            path = Environment.getExternalStorageDirectory();
            logFile = new File(path.getPath() + "/OTALog/");
            if (!logFile.exists()) {
                logFile.mkdirs();
            }
            // The writer is opened without append, so an existing file with the same name is
            // overwritten.
            tempFile = new FileWriter(logFile.getPath() + "/amiccom_" + logFileName + ".log");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void closeFile() {
        try {
            tempFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSwitchFlag(boolean input) {
        switchFlag = input;
    }

    public void i(String TAG, String input) {
        Log.i(TAG, input);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        Date currentDate = new Date();
        String loggingTime = sdf.format(currentDate);
        try {
            // If the switch is on but setFileName never opened a writer, the write throws, and the
            // exception is caught and printed.
            if (switchFlag == true) {
                tempFile.write(loggingTime + " " + TAG + ": " + input + "\n");
                tempFile.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

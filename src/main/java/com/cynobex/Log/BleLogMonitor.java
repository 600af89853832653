/*
 * Service that, every two seconds while startRecordingFlag is on, dumps the logcat lines of a
 * fixed set of tags, clears the logcat buffer and appends the dump to OTALog/<name>.log on
 * external storage. It then asks the media scanner to index that file. onStart posts the first
 * pass to the handler, each pass reposts itself, and onDestroy removes it. The name and flag are
 * static, so a setter called on any instance, or a direct write to the public flag, changes what
 * the running service does. isServiceRunning checks by class name whether the service is active.
 */
package com.cynobex.Log;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.List;

public class BleLogMonitor extends Service {
    private static final String TAG = BleLogMonitor.class.getSimpleName();
    private static String logFileName = "initial";
    public static boolean startRecordingFlag = false;
    private Handler handler = new Handler();

    private Runnable showLog = new Runnable() {
        @Override
        public void run() {
            try {
                File path = Environment.getExternalStorageDirectory();
                File logFile = new File(path.getPath() + "/OTALog/");
                if (!logFile.exists()) {
                    logFile.mkdirs();
                }
                if (startRecordingFlag == true) {
                    // -d dumps the current buffer and exits, -v time adds timestamps, the listed
                    // tags log at verbose, and *:S silences every other tag.
                    Process process = Runtime.getRuntime()
                            .exec("logcat -d -v time BleManager:V BleService:V Update:V BleActionsReceiver:V BleDevicesList:V *:S");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    // Waits 100 ms after starting the dump and before clearing, so the dump is not
                    // reading from a buffer that has just been emptied.
                    Thread.sleep(100);

                    // clear log
                    new ProcessBuilder()
                            .command("logcat", "-c")
                            .redirectErrorStream(true).start();

                    // Opened in append mode, so each pass adds to the same file instead of
                    // replacing it. The writer and the reader are closed even when a pass fails.
                    try (FileWriter fileWriter = new FileWriter(logFile.getPath() + "/" + logFileName + ".log", true)) {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            fileWriter.append(line + "\n");
                            fileWriter.flush();
                        }
                    } finally {
                        bufferedReader.close();
                    }

                    // Null MIME types and a null callback let the scanner infer the type and
                    // report nothing back.
                    MediaScannerConnection.scanFile(getBaseContext(), new String[]{logFile.getPath() + "/" + logFileName + ".log"}, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reposts itself even while recording is off or a pass failed, so the flag is
                // rechecked each time.
                handler.postDelayed(this, 2000);
            }

        }
    };

    public void setFileName(String input) {
        logFileName = input;
    }

    public void setStartRecordingFlag(boolean input) {
        startRecordingFlag = input;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start posts one more pass; removeCallbacks in onDestroy drops every pending post of
        // this runnable.
        handler.post(showLog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(showLog);
    }


    public static boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit keeps the list from being cut short.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // Compares against the fully qualified class name, so callers must pass a value like
            // BleLogMonitor.class.getName(), not the simple name.
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Checks log recording into the OTALog folder under external storage: one running log file plus
 * per-session copies whose names start with 20. Recording starts from a menu item that asks for
 * BleLogMonitor; startMonitor plays the system's part and creates the service with that intent.
 * Copy passes are driven by advancing the main looper two seconds, and afterAPass also sleeps so
 * the separately running logcat clear can finish before the next line is logged. The tests check
 * that a session copy holds a logged line exactly once, that recording from the update screen
 * copies at once, and that nothing is written after stopping.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;

import com.cynobex.Ble.BleService;
import com.cynobex.Log.BleLogMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.StandInRadio;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LogRecordingTest extends DeviceSession {
    /**
     * The one folder both the running log and the session copies are written to.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "OTALog");

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The files in OTALog whose names start so, newest name last. */
    private File[] files(String prefix) {
        // Called only after the monitor has started and the folder exists; listFiles gives null
        // otherwise.
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
        Arrays.sort(files);
        return files;
    }

    /** Starts the service that the activity asked for, as the system would. */
    private ServiceController<BleLogMonitor> startMonitor(Activity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // The activity may also have started BleService; those intents are skipped until the
        // monitor's is reached.
        while (intent.getComponent().getClassName().equals(BleService.class.getName())) {
            intent = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(BleLogMonitor.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, running the
        // monitor's start logic.
        return Robolectric.buildService(BleLogMonitor.class, intent).create().startCommand(0, 1);
    }

    private void copyPass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets a copy pass run and its "logcat -c", which runs on its own, finish. */
    private void afterAPass() throws InterruptedException {
        copyPass();
        Thread.sleep(500);
    }

    @Test
    public void recordingFromTheListWritesTheLogAndADeviceSessionCopy() throws Exception {
        // Only the list screen is set up, so recording starts before any device is opened.
        radio = new StandInRadio(host.app, StandIns.flow1Loop());
        radio.switchOn();
        main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.logcat_recording);
        ServiceController<BleLogMonitor> monitor = startMonitor(main);
        File log = files("amiccom_")[0];
        // The log must begin with a timestamp of digit pairs and milliseconds followed by the
        // list's start message.
        assertTrue(read(log).matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} BleDevicesList: start log-recording.*"));

        Thread.sleep(1000); // the device session's file gets a name of the next second
        // Taps the device in the already-scanned list, starting a device session while recording
        // runs.
        reopen();
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
        afterAPass();
        MainActivity.Log.i("Update", "in the session");
        afterAPass();
        // A further pass must not copy the line again, which the index check below proves.
        copyPass();
        File[] sessions = files("20");
        assertEquals(1, sessions.length);
        String copied = read(sessions[0]);
        // Equal first and last index mean at most one copy; the next assert makes it exactly one.
        assertEquals(copied.indexOf("I/Update: in the session"), copied.lastIndexOf("I/Update: in the session"));
        assertTrue(copied.indexOf("I/Update: in the session") >= 0);

        shadowOf(update.get()).clickMenuItem(R.id.stop_recording);
        assertEquals(BleLogMonitor.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        // Stopping only asks the system to stop the monitor, so the test destroys it itself.
        monitor.destroy();
        String logged = read(log);
        String kept = read(sessions[0]);
        // A line logged after stopping, plus another copy pass, must leave both files unchanged.
        MainActivity.Log.i("Update", "after stop");
        copyPass();
        assertEquals(logged, read(log));
        assertEquals(kept, read(sessions[0]));
    }

    /**
     * Builds the options menu as the framework would, runs the prepare step that sets visibility,
     * then reads one item.
     */
    private boolean shows(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void theUpdateMenuRecordsAtOnceAndShowsStartOrStop() throws Exception {
        open(StandIns.flow1Loop());
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
        assertTrue(shows(update.get(), R.id.logcat_recording));
        assertFalse(shows(update.get(), R.id.stop_recording));

        shadowOf(update.get()).clickMenuItem(R.id.logcat_recording);
        startMonitor(update.get());
        // The monitor is registered as running in ActivityManager by hand; the asserts below need
        // this to see the stop item.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, BleLogMonitor.class);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        assertTrue(shows(update.get(), R.id.stop_recording));
        assertFalse(shows(update.get(), R.id.logcat_recording));

        afterAPass();
        MainActivity.Log.i("Update", "while recording");
        afterAPass();
        // Recording started from the update screen must produce a session copy without a reopen.
        File[] copies = files("20");
        assertEquals(1, copies.length);
        assertTrue(read(copies[0]).contains("I/Update: while recording"));
        assertNotNull(files("amiccom_")[0]);
    }
}

/*
 * Drives the update screen through interruptions of the Bluetooth link: a device leaving range for
 * a while or for good, the adapter switched off mid-update, a cancel, no connection at all, a
 * service discovery that never ends, and an update finishing while the screen is paused. Each test
 * opens a device through DeviceSession, and openConnected waits for the static
 * BleManager.connectionState and the choose-file button. startUpdate returns with the radio held
 * partway through the image, so a test can interrupt first and release after. Timeouts are reached
 * by advancing the main looper clock with idleFor, while waitFor polls state changed on other
 * threads.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.cynobex.Ble.BleManager;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInDevice;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InterruptionTest extends DeviceSession {
    /**
     * One block from 0x000000 to 0x003FFF, so a complete image fills 0x4000 bytes of device
     * memory, the size the finishing tests assert.
     */
    private static final int[][] BLOCKS = {{0x000000, 0x003FFF}};

    /**
     * The system adapter; tests switch it off through it and poll it to see Bluetooth come back
     * on.
     */
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The resource id the connect icon was created from, so the checkmark and the cross can be
     * told apart without comparing drawables.
     */
    private int connectImage() {
        return shadowOf(((ImageView) update.get().findViewById(R.id.connect)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Connected alone is not enough, because callers go on to choose a file and need the
     * choose-file button enabled.
     */
    private StandInDevice openConnected(StandInDevice device) {
        open(device);
        assertTrue(waitFor(() -> BleManager.connectionState == BluetoothProfile.STATE_CONNECTED && enabled(R.id.choosefile)));
        return device;
    }

    /**
     * Opens the device, chooses an image and starts the update; returns with the radio held once
     * four packets arrived, before the device answers, and the action that releases it.
     */
    private Runnable startUpdate(StandInDevice device) throws Exception {
        // Stored before the device is opened so the chooser, started later, lists it at the top of
        // external storage.
        store("ota_big.bin", OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, BLOCKS, true));
        openConnected(device);
        // Passes once the device has received fa11:0B00 and, unless it is an otaLoop device, has
        // also received fa11:0900 while the status bar has shown the disconnected text and the
        // link is connected again.
        assertTrue(waitFor(() -> device.received.contains("fa11:0B00") && (device.otaLoop || BleManager.connectionState == BluetoothProfile.STATE_CONNECTED
                && device.received.contains("fa11:0900") && stages.contains(update.get().getString(R.string.disconnected)))));
        // For an otaLoop device the previous wait does not require a connection, so this one
        // supplies it before the file is chosen.
        assertTrue(waitFor(() -> BleManager.connectionState == BluetoothProfile.STATE_CONNECTED && enabled(R.id.choosefile)));
        choose(R.id.choosefile, FileChooser.class, "ota_big.bin");
        // The hold takes effect once 64 of the 0x4000 bytes are in device memory; the returned
        // Runnable lets the transfer go on.
        Runnable release = radio.hold(() -> device.memory.size() >= 64);
        click(R.id.startupdate);
        // Returns only after the hold is reached, so callers always act on an update that is in
        // progress.
        assertTrue(waitFor(() -> device.memory.size() >= 64));
        return release;
    }

    private String success() {
        return update.get().getString(R.string.update_successfully);
    }

    @Test
    public void aLostLinkIsFoundAgainByScanning() {
        StandInDevice device = openConnected(StandIns.flow1Loop());
        // Losing the device must show the cross and a scanning status; bringing it back must
        // reconnect with no user action.
        radio.goAway(device);
        assertTrue(waitFor(() -> connectImage() == R.drawable.connect_cross
                && text(R.id.status_bar).startsWith("Disconnected\nScanning device ...(")));
        radio.comeBack(device);
        assertTrue(waitFor(() -> BleManager.connectionState == BluetoothProfile.STATE_CONNECTED && connectImage() == R.drawable.connect_checkmark));
    }

    @Test
    public void aDeviceGoneForGoodEndsInTheScanTimeoutDialog() {
        StandInDevice device = openConnected(StandIns.flow1Loop());
        radio.goAway(device);
        assertTrue(waitFor(() -> connectImage() == R.drawable.connect_cross));
        // Thirty seconds of looper time let the scan timeout fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(update.get().getString(R.string.scan_timeout_unsucc_reset_bt), dialog(ErrorDialog.TAG));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        // Confirming the timeout dialog must leave the adapter disabled.
        assertFalse(adapter().isEnabled());
    }

    @Test
    public void whilePausedTheScanTimeoutIsNotifiedAndShownOnReturn() {
        StandInDevice device = openConnected(StandIns.flow1Loop());
        radio.goAway(device);
        assertTrue(waitFor(() -> connectImage() == R.drawable.connect_cross));
        // Paused before the timeout fires, so the screen must post a notification instead of
        // showing the dialog.
        update.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(dialog(ErrorDialog.TAG));
        NotificationManager manager = (NotificationManager) update.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification id this test and the background test both read.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(host.app.getString(R.string.bt_reset_notifying_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The held-back dialog only appears after resume and a looper idle.
        update.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(update.get().getString(R.string.scan_timeout_unsucc_reset_bt), dialog(ErrorDialog.TAG));
    }

    @Test
    public void bluetoothSwitchedOffDuringAnUpdateIsRecovered() throws Exception {
        StandInDevice device = StandIns.flow1();
        Runnable release = startUpdate(device);
        // Disabled while packets are held, then released so the pending transfer meets a link that
        // is going down.
        adapter().disable();
        release.run();
        Thread.sleep(700); // the radio notices and drops the link
        assertTrue(waitFor(() -> text(R.id.status_bar).startsWith("Bluetooth is shut down by Android.\nSystem try to recover it... (")));
        assertTrue(waitFor(() -> adapter().isEnabled()));
        assertTrue(waitFor(() -> success().equals(dialog(ErrorDialog.TAG))));
        // The device restarted exactly once and the whole 0x4000-byte image still arrived after
        // recovery.
        assertEquals(1, device.restarts);
        assertEquals(0x4000, device.memory.size());
    }

    @Test
    public void cancelSendsTheAbortAndLeavingSendsTheAbortAlert() throws Exception {
        StandInDevice device = StandIns.flow1Loop();
        Runnable release = startUpdate(device);
        // Cancel is clicked while the hold is in place; the release lets the fa11:0600 write reach
        // the device.
        click(R.id.cancel);
        release.run();
        assertTrue(waitFor(() -> device.received.contains("fa11:0600")));
        // Destroying the update screen is what must send the second write, fa11:0A00.
        close();
        assertTrue(host.waitFor(() -> device.received.contains("fa11:0A00"), 5000));
    }

    @Test
    public void withoutAConnectionTheTimeoutDialogLeadsBack() {
        StandInDevice device = StandIns.flow1Loop();
        // beforeShow runs before the update screen starts connecting, so the device is gone from
        // the first attempt and only the connection timeout can follow.
        beforeShow = () -> radio.goAway(device);
        open(device);
        assertTrue(waitFor(() -> update.get().getString(R.string.connection_timeout).equals(dialog(ErrorDialog.TAG))));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(update.get().isFinishing());
    }

    @Test
    public void servicesNotFoundInTimeShowTheDiscoveryTimeout() {
        StandInDevice device = StandIns.flow1Loop();
        // With silent set the device still connects, yet the discovery timeout dialog is expected.
        device.silent = true;
        open(device);
        assertTrue(waitFor(() -> BleManager.connectionState == BluetoothProfile.STATE_CONNECTED));
        // Eleven seconds of looper time are needed for the discovery timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(waitFor(() -> update.get().getString(R.string.service_discovering_timeout).equals(dialog(ErrorDialog.TAG))));
    }

    @Test
    public void inTheBackgroundTheResultIsNotifiedAndOpensTheListLater() throws Exception {
        StandInDevice device = StandIns.flow1Loop();
        Runnable release = startUpdate(device);
        // Paused before release, so the rest of the update runs with the screen in the background.
        update.pause();
        release.run();
        NotificationManager manager = (NotificationManager) update.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array so the lambda can remember across polls whether any notification
        // showed a progress maximum.
        boolean[] progressShown = {false};
        assertTrue(waitFor(() -> {
            Notification notification = shadowOf(manager).getNotification(1);
            if (notification == null) {
                return false;
            }
            // ORed so a progress notification seen on any poll counts, even when the last one
            // carries only the success text.
            progressShown[0] |= notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0;
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            return text != null && text.toString().equals(success());
        }));
        assertTrue(progressShown[0]);
        assertNull(dialog(ErrorDialog.TAG));

        // Takes the intent the notification would launch and starts MainActivity with it, as a tap
        // would.
        Intent tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Right after setup the scan button is absent; it must appear within 2 seconds of looper
        // time.
        assertNull(list.get().findViewById(R.id.scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(list.get().findViewById(R.id.scan));
        assertEquals(0x4000, device.memory.size());
    }
}

/*
 * Starts MainActivity with or without the Bluetooth LE system feature and checks the first screen:
 * the device list with its scan button and count, and which dialog appears. With LE the adapter
 * starts disabled and the enable dialog switches it on; without LE only the error dialog shows and
 * no enable dialog does. It needs no radio or device, so it stands apart from DeviceSession.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cynobex.Dialog.EnableBluetoothDialog;
import com.cynobex.Dialog.ErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> controller;

    /**
     * The feature is set before the activity is built so it is in place at creation; the idle lets
     * posted dialog work run.
     */
    private MainActivity start(boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag, so callers can assert that a dialog is absent.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void startShowsTheDeviceListAndSwitchesBluetoothOn() {
        MainActivity activity = start(true);
        assertEquals("Scan", ((Button) activity.findViewById(R.id.scan)).getText().toString());
        assertEquals("0 devices", ((TextView) activity.findViewById(R.id.device_number)).getText().toString());

        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Still off here, so it is the enable dialog's positive button that must switch it on.
        assertFalse(manager.getAdapter().isEnabled());
        AlertDialog enable = dialog(activity, EnableBluetoothDialog.TAG);
        assertNotNull(enable);
        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getAdapter().isEnabled());
    }

    @Test
    public void withoutBleOnlyTheErrorShows() {
        MainActivity activity = start(false);
        AlertDialog error = dialog(activity, ErrorDialog.TAG);
        assertNotNull(error);
        assertEquals(app.getString(R.string.dialog_error_no_ble),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The enable dialog must not appear when BLE is missing.
        assertNull(dialog(activity, EnableBluetoothDialog.TAG));
        controller.pause().stop().destroy();
    }
}

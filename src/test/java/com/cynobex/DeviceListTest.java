/*
 * Robolectric tests of the device list screen in MainActivity. Before each test, the radio is
 * switched on, the activity is built and the main looper runs once, so the list fragment posted in
 * onCreate is attached. One test drives scanning through the scan button. The other uses the
 * settings and reset menu items and checks the dialogs they show.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.Dialog.ErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Host;
import standin.StandInRadio;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private Host host;
    private StandInRadio radio;
    private MainActivity activity;

    @Before
    public void start() {
        host = new Host();
        radio = new StandInRadio(host.app, StandIns.flow1(), StandIns.threeByte());
        radio.switchOn();
        activity = Robolectric.setupActivity(MainActivity.class);
        // MainActivity adds the list fragment through a delayed post, zero seconds here, so the
        // looper must run before any view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        radio.shutDown();
        // isScanning is static and outlives the activity, so a scan left running is stopped
        // through the button before the next test.
        if (BleDevicesScanner.isScanning) {
            ((Button) activity.findViewById(R.id.scan)).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsTheDevicesUntilStopOrTheScanTime() {
        Button scan = activity.findViewById(R.id.scan);
        scan.performClick();
        // Gives the scan up to 5000 ms to report both devices, since results reach the list
        // asynchronously.
        assertTrue(host.waitFor(() -> text(R.id.device_number).equals("2 devices"), 5000));
        assertEquals("Stop", scan.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status).getVisibility());
        ListView list = activity.findViewById(android.R.id.list);
        // Builds the first row directly from the adapter, so the check does not depend on the
        // ListView having been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("OTA Flow1", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:01", ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        scan.performClick();
        assertEquals("Scan", scan.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.status).getVisibility());
        assertFalse(BleDevicesScanner.isScanning);

        // Restarts the scan, then advances the main looper clock by 14 seconds without a click;
        // the scan must have ended on its own within that time.
        scan.performClick();
        assertTrue(BleDevicesScanner.isScanning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("Scan", scan.getText().toString());
        assertFalse(BleDevicesScanner.isScanning);
    }

    private AlertDialog shownDialog() {
        // ErrorDialog is a framework DialogFragment, so it is found through getFragmentManager
        // under its TAG and not through the support manager.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ErrorDialog.TAG);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuShowsTheVersionAndResetsBluetooth() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_version), message(shownDialog()));
        // Dismisses the version dialog first, so the later lookup under the same tag cannot return
        // it.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.reset_bluetooth));
        // Right after the click the adapter is off and a toast has been shown; the success dialog
        // appears later, once the adapter is on again.
        assertFalse(manager.getAdapter().isEnabled());
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(host.waitFor(() -> shownDialog() != null, 5000));
        assertEquals(activity.getString(R.string.dialog_reset_bluetooth_successfully), message(shownDialog()));
        assertTrue(manager.getAdapter().isEnabled());
    }
}

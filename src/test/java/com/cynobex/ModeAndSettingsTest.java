/*
 * Covers two choices on the update screen: the mode dialog shown for a device offering both flows,
 * and the settings page for the three ids of the three-byte check. chooseMode opens such a device,
 * waits for the mode question and presses a button; tests then read the shown service id and the
 * static Update.OTAmode. The settings test feeds invalid ids, restores defaults, saves valid ones,
 * reads them back through UuidManager and returns to the check, which then uses the saved service
 * id.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.cynobex.Dialog.ChooseOTAModeDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.Fragment.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ModeAndSettingsTest extends DeviceSession {

    private void chooseMode(int button) {
        open(StandIns.both());
        // dialog() gives null until the dialog shows, so this waits for the choose-mode message
        // itself.
        assertTrue(waitFor(() -> update.get().getString(R.string.dialog_choose_mode).equals(dialog(ChooseOTAModeDialog.TAG))));
        press(ChooseOTAModeDialog.TAG, button);
    }

    @Test
    public void theOtaChoiceLeadsToTheOtaFlow() {
        // Positive selects OTA, so the feba service id and FLOW_OTA_1 must follow.
        chooseMode(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> text(R.id.serviceid).equals("OTA Service ID:feba")));
        assertEquals(Update.FLOW_OTA_1, Update.OTAmode);
    }

    @Test
    public void theThreeByteChoiceLeadsToTheThreeByteCheck() {
        // Negative selects the three-byte flow, with service ffb0 and the choose-file button
        // enabled.
        chooseMode(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> text(R.id.serviceid).equals("Service ID:ffb0") && enabled(R.id.choosefile)));
        assertEquals(Update.FLOW_3BYTE, Update.OTAmode);
    }

    /** The system recreates a dialog with its no-argument constructor, without the listener. */
    @Test
    public void aModeDialogThatTheSystemRecreatedOnlyCloses() {
        open(StandIns.flow1());
        // Shown with the no-argument constructor, as the system would recreate it, so the button
        // has no listener and must only dismiss the dialog.
        new ChooseOTAModeDialog().show(update.get().getFragmentManager(), ChooseOTAModeDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        press(ChooseOTAModeDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(ChooseOTAModeDialog.TAG));
    }

    /**
     * Only fills the field; nothing is stored until Save is clicked.
     */
    private void type(int id, String value) {
        ((EditText) update.get().findViewById(id)).setText(value);
    }

    @Test
    public void settingsStoreFourDigitIdsThatTheCheckThenUses() {
        open(StandIns.threeByte());
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
        shadowOf(update.get()).clickMenuItem(R.id.setting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ffb0", text(R.id.update_code_service));
        assertEquals("ffb1", text(R.id.resp_indication_characteristic));
        assertEquals("ffb2", text(R.id.write_code_request_charateristic));

        // Three characters are too short and ffcg holds a non-hex letter; each must be rejected
        // with the uuid error.
        type(R.id.update_code_service, "ffc");
        click(R.id.save);
        assertEquals(update.get().getString(R.string.dialog_error_uuid), dialog(ErrorDialog.TAG));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        type(R.id.update_code_service, "ffcg");
        click(R.id.save);
        assertEquals(update.get().getString(R.string.dialog_error_uuid), dialog(ErrorDialog.TAG));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        // Neither rejected value was stored: the service is still ffb0, expanded into the full
        // 128-bit form.
        assertEquals("0000ffb0-0000-1000-8000-00805f9b34fb",
                new UuidManager(update.get()).get().getUUID_UPDATE_CODE_SERVICE().toString());

        // Set default puts ffb0 back in the field, replacing the rejected text.
        click(R.id.setdefault);
        assertEquals("ffb0", text(R.id.update_code_service));
        type(R.id.update_code_service, "ffc0");
        type(R.id.resp_indication_characteristic, "ffc1");
        type(R.id.write_code_request_charateristic, "ffc2");
        click(R.id.save);
        assertEquals(update.get().getString(R.string.dialog_save_successfully), dialog(ErrorDialog.TAG));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        // A saved four-digit id is expanded the same way, ffc1 becoming
        // 0000ffc1-0000-1000-8000-00805f9b34fb.
        assertEquals("0000ffc1-0000-1000-8000-00805f9b34fb",
                new UuidManager(update.get()).get().getUUID_RESP_INDICATION_CHARACTERISTIC().toString());

        // Back reruns the check with service ffc0, which this device does not offer, so the status
        // bar must show the service error.
        update.get().onBackPressed();
        assertTrue(waitFor(() -> text(R.id.status_bar).equals(update.get().getString(R.string.service_error_uuid))));
        assertEquals("Service ID:ffc0", text(R.id.serviceid));
    }
}

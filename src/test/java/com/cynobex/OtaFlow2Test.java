/*
 * Drives the second OTA flow, in which a Lib image and then an App image are written across device
 * restarts, against a flow 2 StandInDevice. The status the device reports when connected steers
 * the app. Tests confirm or cancel the start dialog, then check the stage labels, the final
 * status, the restart count and the bytes held for both images.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;
import com.cynobex.FileChooser.FileChooser2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInDevice;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OtaFlow2Test extends DeviceSession {
    /**
     * 32 bytes (2 packets) for Lib and 64 (4 packets) for App, at addresses that do not overlap,
     * so one memory map holds both.
     */
    private static final int[][] LIB = {{0x000000, 0x00001F}};
    private static final int[][] APP = {{0x001000, 0x00103F}};
    private byte[] lib, app;

    /** Opens the device and chooses the Lib image (choosefile2) and the App image (choosefile). */
    private StandInDevice openAndChoose(byte[] status) throws Exception {
        lib = OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, LIB, true);
        app = OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, APP, true);
        store("ota_lib.bin", lib);
        store("ota_app.bin", app);
        StandInDevice device = StandIns.flow2();
        // The status is copied into the status characteristic when the services are built, so it
        // must be set before open for the first connection to see it.
        device.status = status;
        open(device);
        return device;
    }

    private void chooseBoth() {
        choose(R.id.choosefile2, FileChooser.class, "ota_lib.bin");
        // The Lib button opens FileChooser and the App button opens FileChooser2.
        choose(R.id.choosefile, FileChooser2.class, "ota_app.bin");
    }

    /**
     * Unlike the flow 1 helper, this does not compare memory's size, because memory holds both
     * images; the total is checked once after both.
     */
    private void assertHolds(StandInDevice device, byte[] image, int[][] blocks) {
        int headSize = blocks.length * 8 + 28;
        for (int[] block : blocks) {
            for (int a = block[0]; a <= block[1]; a++) {
                assertEquals("byte at " + a, Byte.valueOf(image[headSize + a]), device.memory.get(a));
            }
        }
    }

    private void confirmAndExpectSuccess(StandInDevice device) {
        click(R.id.startupdate);
        assertEquals(update.get().getString(R.string.dialog_enable_update), dialog(EnableUpdateDialog.TAG));
        press(EnableUpdateDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "loading Lib.bin".equals(text(R.id.choosefile2))));
        assertTrue(waitFor(() -> "done".equals(text(R.id.choosefile2)) && "loading App.bin".equals(text(R.id.choosefile))));
        assertTrue(waitFor(() -> update.get().getString(R.string.update_successfully).equals(dialog(ErrorDialog.TAG))));
        // 09 makes the device enter 02 00 when the link drops. The restart after Lib moves it to
        // 02 01, and the one after App moves it to 01 00, which makes two restarts.
        assertTrue(Arrays.equals(new byte[]{1, 0}, device.status));
        assertEquals(2, device.restarts);
        assertHolds(device, lib, LIB);
        assertHolds(device, app, APP);
        assertEquals(32 + 64, device.memory.size());
    }

    @Test
    public void libAndAppImagesAreTakenThroughTheRestarts() throws Exception {
        StandInDevice device = openAndChoose(new byte[]{1, 0});
        assertTrue(waitFor(() -> enabled(R.id.choosefile2) && enabled(R.id.choosefile)));
        chooseBoth();
        confirmAndExpectSuccess(device);
    }

    @Test
    public void cancellingTheConfirmationSendsNothing() throws Exception {
        StandInDevice device = openAndChoose(new byte[]{1, 0});
        assertTrue(waitFor(() -> enabled(R.id.choosefile2) && enabled(R.id.choosefile)));
        chooseBoth();
        click(R.id.startupdate);
        press(EnableUpdateDialog.TAG, DialogInterface.BUTTON_NEGATIVE);
        // Runs the looper a full second, so that any late write would still show up in received.
        host.waitFor(() -> false, 1000);
        assertEquals(Arrays.asList(), device.received);
        assertTrue(enabled(R.id.startupdate) && enabled(R.id.choosefile) && enabled(R.id.choosefile2));
    }

    @Test
    public void aDeviceLeftInLibModeAsksForBothFilesAgain() throws Exception {
        // Starting in 02 00, the app reports lib_abort before any file is chosen.
        StandInDevice device = openAndChoose(new byte[]{2, 0});
        assertTrue(waitFor(() -> update.get().getString(R.string.lib_abort).equals(dialog(ErrorDialog.TAG))));
        press(ErrorDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> enabled(R.id.choosefile2) && enabled(R.id.choosefile)));
        chooseBoth();
        confirmAndExpectSuccess(device);
        // The new update still begins with 09 00, so the device again enters Lib mode on the link
        // drop and goes through both restarts.
        assertEquals("fa11:0900", device.received.get(0));
    }
}

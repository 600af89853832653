/*
 * Drives the first OTA flow through the app's update screen against a StandInDevice. Each test
 * stores images built by OtaImage, opens the device, picks a file and starts the update. Results
 * are judged from the writes the device logged in received, the bytes it holds by address in
 * memory, and the screen's dialogs, labels and progress bar. The helpers share OtaImage.build's
 * layout, where a block byte at address a sits at image[headSize + a].
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import com.cynobex.Ble.BleManager;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import standin.StandInDevice;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OtaFlow1Test extends DeviceSession {
    /**
     * Two blocks of 64 bytes (0x00-0x3F) and 128 bytes (0x100-0x17F): 192 bytes, or 12
     * sixteen-byte packets, with a gap that must stay empty on the device.
     */
    private static final int[][] BLOCKS = {{0x000000, 0x00003F}, {0x000100, 0x00017F}};

    private static byte[] image() {
        return OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, BLOCKS, true);
    }

    private void assertHoldsTheImage(StandInDevice device, byte[] image, int[][] blocks) {
        // 28 bytes plus 8 per block-table entry, so 44 for BLOCKS, and address 0x100 is read from
        // image[300].
        int headSize = blocks.length * 8 + 28;
        int count = 0;
        for (int[] block : blocks) {
            for (int a = block[0]; a <= block[1]; a++) {
                assertEquals("byte at " + a, Byte.valueOf(image[headSize + a]), device.memory.get(a));
                count++;
            }
        }
        // memory is keyed by address, so its size equals the count only if nothing was written
        // outside the blocks; for BLOCKS that is 64 + 128 = 192.
        assertEquals(count, device.memory.size());
    }

    private void updateAndExpectSuccess(StandInDevice device) {
        click(R.id.startupdate);
        ProgressBar progress = update.get().findViewById(R.id.progress);
        // A one-element array lets the lambda keep the highest progress seen across polls; the bar
        // must have reached its maximum at some poll.
        int[] highest = {0};
        assertTrue(waitFor(() -> {
            highest[0] = Math.max(highest[0], progress.getProgress());
            return update.get().getString(R.string.update_successfully).equals(dialog(ErrorDialog.TAG));
        }));
        assertEquals(progress.getMax(), highest[0]);
        assertTrue(device.restarts == 1);
    }

    @Test
    public void aDeviceWithoutOtaLoopIsResetThenUpdatedFromTheChosenFile() throws Exception {
        byte[] image = image();
        store("firmware/ota_test.bin", image);
        store("firmware/notes.txt", new byte[]{1});
        StandInDevice device = StandIns.flow1();
        open(device);
        // Without an OTA loop the device answers 0B with 02. The exact list below shows the app
        // wrote only 0B 00 and then 09 00 before reaching the disconnected stage.
        assertTrue(waitFor(() -> stages.contains(update.get().getString(R.string.disconnected))));
        assertEquals(Arrays.asList("fa11:0B00", "fa11:0900"), device.received);
        assertTrue(waitFor(() -> BleManager.connectionState == BluetoothProfile.STATE_CONNECTED && enabled(R.id.choosefile)));

        // The path enters firmware/, steps back with .., enters again and picks the file;
        // notes.txt sits beside it in the folder.
        FileChooser chooser = choose(R.id.choosefile, FileChooser.class, "firmware/", "..", "firmware/", "ota_test.bin");
        assertEquals(2, chooser.getListAdapter().getCount());
        assertTrue(text(R.id.choosefile).endsWith("ota_test.bin"));

        updateAndExpectSuccess(device);
        assertHoldsTheImage(device, image, BLOCKS);
    }

    @Test
    public void aDeviceWithOtaLoopTakesTheImageInHighSpeedBatches() throws Exception {
        byte[] image = image();
        store("ota_fast.bin", image);
        StandInDevice device = StandIns.flow1Loop();
        open(device);
        assertTrue(waitFor(() -> device.received.contains("fa11:0B00") && enabled(R.id.choosefile)));
        choose(R.id.choosefile, FileChooser.class, "ota_fast.bin");

        updateAndExpectSuccess(device);
        // After 0C the device answers only every fourth packet, so the 12 packets get answers
        // after packets 4, 8 and 12. 09, the reset path of the first test, is never written.
        assertTrue(device.received.contains("fa11:0C00"));
        assertTrue(device.received.indexOf("fa11:0900") < 0);
        assertHoldsTheImage(device, image, BLOCKS);
    }

    @Test
    public void aDeviceWithoutHighSpeedTakesEachPacketOnItsOwn() throws Exception {
        byte[] image = image();
        store("ota_slow.bin", image);
        StandInDevice device = StandIns.flow1Loop();
        // The device now answers 0C with 02, so high speed stays off and every packet gets its own
        // 01 answer.
        device.noHighSpeed = true;
        open(device);
        assertTrue(waitFor(() -> device.received.contains("fa11:0B00") && enabled(R.id.choosefile)));
        choose(R.id.choosefile, FileChooser.class, "ota_slow.bin");

        updateAndExpectSuccess(device);
        assertTrue(device.received.contains("fa11:0C00"));
        assertHoldsTheImage(device, image, BLOCKS);
    }

    @Test
    public void aHighSpeedBatchStopsAtTheEndOfItsBlock() throws Exception {
        // The second block now holds 96 bytes, six packets. After one batch of four at
        // 0x100-0x13F, only two packets remain, while a full batch would run on to 0x17F.
        int[][] blocks = {{0x000000, 0x00003F}, {0x000100, 0x00015F}};
        byte[] image = OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, blocks, true);
        store("ota_six.bin", image);
        StandInDevice device = StandIns.flow1Loop();
        open(device);
        assertTrue(waitFor(() -> device.received.contains("fa11:0B00") && enabled(R.id.choosefile)));
        choose(R.id.choosefile, FileChooser.class, "ota_six.bin");
        click(R.id.startupdate);
        // Ten packets fill 160 bytes. The device answers only when its packet count is a multiple
        // of 4, and 10 is not, so the test waits on memory, not on a success dialog.
        assertTrue(waitFor(() -> device.memory.size() == 10 * 16));
        // Runs the looper half a second more, so that a packet past 0x15F would arrive and fail
        // the count check.
        host.waitFor(() -> false, 500);
        assertHoldsTheImage(device, image, blocks);
    }

    @Test
    public void theImageIsCheckedAgainstTheDevice() throws Exception {
        // ota_cut.bin ends after 40 bytes: four bytes into HEAD_END, which starts at 20 + 8 * 2 =
        // 36, and short of the 44-byte header.
        store("ota_other.bin", OtaImage.build(new byte[]{9, 9, 9, 9}, StandIns.PRODUCT, StandIns.FIRMWARE, BLOCKS, true));
        store("ota_nohead.bin", OtaImage.build(StandIns.CUSTOMER, StandIns.PRODUCT, StandIns.FIRMWARE, BLOCKS, false));
        store("ota_cut.bin", Arrays.copyOf(image(), 20 + 8 * BLOCKS.length + 4));
        StandInDevice device = StandIns.flow1Loop();
        open(device);
        assertTrue(waitFor(() -> device.received.contains("fa11:0B00") && enabled(R.id.choosefile)));

        choose(R.id.choosefile, FileChooser.class, "ota_cut.bin");
        assertEquals(update.get().getString(R.string.error_no_header), text(R.id.error));
        choose(R.id.choosefile, FileChooser.class, "ota_nohead.bin");
        assertEquals(update.get().getString(R.string.error_no_header), text(R.id.error));
        assertEquals(Color.RED, ((ColorDrawable) update.get().findViewById(R.id.choosefile).getBackground()).getColor());
        assertFalse(enabled(R.id.startupdate));

        choose(R.id.choosefile, FileChooser.class, "ota_other.bin");
        assertTrue(enabled(R.id.startupdate));
        click(R.id.startupdate);
        assertTrue(waitFor(() -> text(R.id.error).equals(update.get().getString(R.string.error_match_customer))));
        // The mismatch on the 01 answer stops the update before any other command is written.
        assertEquals(Arrays.asList("fa11:0B00", "fa11:0100"), device.received);
    }

    @Test
    public void theChosenFileIsRememberedForTheNextVisit() throws Exception {
        File file = store("ota_kept.bin", image());
        StandInDevice device = StandIns.flow1Loop();
        open(device);
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
        choose(R.id.choosefile, FileChooser.class, "ota_kept.bin");
        File config = new File(host.app.getExternalFilesDir(null), "FLOW1_fc1.config");
        assertEquals(file.getPath(), new String(java.nio.file.Files.readAllBytes(config.toPath())).trim());

        close();
        reopen();
        ProgressBar progress = update.get().findViewById(R.id.progress);
        assertTrue(waitFor(() -> text(R.id.choosefile).equals("File Name:" + file.getPath()) && progress.getMax() == 20));
        assertEquals("", text(R.id.error));
    }
}

/*
 * Tests updates over the 0xffb2 characteristic against a three-byte StandInDevice, with a start
 * frame, counted data frames and an end frame. image() builds a 4-byte header the app checks when
 * a file is chosen, followed by the payload. Each success test checks the frames the device
 * logged, its single restart, and that the payload it gathered equals the image after the header.
 */
package com.cynobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInDevice;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ThreeByteTest extends DeviceSession {

    /** A 3-byte image: code type, code size (big-endian), firmware byte, then the payload. */
    static byte[] image(int codeType, int payloadSize, int sizeField) {
        byte[] image = new byte[4 + payloadSize];
        image[0] = (byte) codeType;
        // The size field is separate from payloadSize so a header can disagree with the real size,
        // as os_wrongsize.bin does with 80 against 64; 4112 is written as 0x10 0x10.
        image[1] = (byte) (sizeField >> 8);
        image[2] = (byte) sizeField;
        image[3] = 0x01;
        for (int i = 4; i < image.length; i++) {
            image[i] = (byte) (i * 13);
        }
        return image;
    }

    private StandInDevice openThreeByte() {
        StandInDevice device = StandIns.threeByte();
        open(device);
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
        return device;
    }

    private void updateAndExpectSuccess(StandInDevice device, byte[] image) {
        click(R.id.startupdate);
        assertTrue(waitFor(() -> update.get().getString(R.string.update_successfully).equals(dialog(ErrorDialog.TAG))));
        assertTrue(stages.contains(update.get().getString(R.string.update_successfully)));
        assertEquals(1, device.restarts);
        // Only the bytes after the 4-byte header reach the device as data.
        assertArrayEquals(Arrays.copyOfRange(image, 4, image.length), device.payload.toByteArray());
    }

    @Test
    public void anOsImageIsSentInThreeByteFrames() throws Exception {
        byte[] image = image(0x00, 64, 64);
        store("os_small.bin", image);
        StandInDevice device = openThreeByte();
        choose(R.id.choosefile, FileChooser.class, "os_small.bin");
        assertEquals(update.get().getString(R.string.start_update_os_code), text(R.id.startupdate));
        updateAndExpectSuccess(device, image);
        assertEquals("ffb2:FC12CC0000", device.received.get(0));
        // 36 hex digits after the five-character "ffb2:" make an 18-byte frame: FA, a one-byte
        // counter and 16 payload bytes, so 64 bytes take four frames.
        assertEquals(18 * 2, device.received.get(1).length() - 5);
    }

    @Test
    public void aLargeAppImageCountsItsFramesWithTwoBytes() throws Exception {
        // 4112 bytes make 257 frames, more than one counter byte can number, so frames grow to 19
        // bytes with a two-byte counter.
        byte[] image = image(0x01, 4112, 4112);
        store("app_large.bin", image);
        StandInDevice device = openThreeByte();
        choose(R.id.choosefile, FileChooser.class, "app_large.bin");
        assertEquals(update.get().getString(R.string.start_update_ap_code), text(R.id.startupdate));
        updateAndExpectSuccess(device, image);
        // FA 01 00 is the first counter, 1, with the low byte first.
        assertEquals("ffb2:FA0100", device.received.get(1).substring(0, 11));
    }

    @Test
    public void sevenByteFramesCarryTheImageHeader() throws Exception {
        // Type 0x04 gives 7-byte start and end frames that repeat the header 04 00 30 01: size 48,
        // firmware 01.
        byte[] image = image(0x04, 48, 48);
        store("os_seven.bin", image);
        StandInDevice device = openThreeByte();
        choose(R.id.choosefile, FileChooser.class, "os_seven.bin");
        updateAndExpectSuccess(device, image);
        assertEquals("ffb2:FC12CC04003001", device.received.get(0));
        // In this mode the two-byte counter comes high byte first, 00 01.
        assertEquals("ffb2:FA0001", device.received.get(1).substring(0, 11));
        assertEquals("ffb2:FC23CC04003001", device.received.get(device.received.size() - 1));
    }

    @Test
    public void theImageIsChecked() throws Exception {
        // fw_other.bin holds the same bytes as os_fine.bin, so its device-file error comes from
        // its name alone.
        store("os_wrongsize.bin", image(0x00, 64, 80));
        store("fw_other.bin", image(0x00, 64, 64));
        store("os_apptype.bin", image(0x01, 64, 64));
        store("os_fine.bin", image(0x00, 64, 64));
        openThreeByte();
        choose(R.id.choosefile, FileChooser.class, "os_wrongsize.bin");
        assertEquals(update.get().getString(R.string.error_code_size), text(R.id.error));
        choose(R.id.choosefile, FileChooser.class, "os_apptype.bin");
        assertEquals(update.get().getString(R.string.error_code_type), text(R.id.error));
        assertFalse(enabled(R.id.startupdate));
        choose(R.id.choosefile, FileChooser.class, "fw_other.bin");
        assertEquals(update.get().getString(R.string.error_device_file_incorrect), text(R.id.error));
        assertFalse(enabled(R.id.startupdate));
        // A valid file clears the earlier error and enables start.
        choose(R.id.choosefile, FileChooser.class, "os_fine.bin");
        assertEquals("", text(R.id.error));
        assertTrue(enabled(R.id.startupdate));
    }
}

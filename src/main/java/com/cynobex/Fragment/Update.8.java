package com.cynobex.Fragment;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import com.cynobex.Uuid;
import com.cynobex.UuidManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Update extends Fragment implements BleServiceListener,ServiceConnection,
    EnableUpdateDialog.onClickListener {

    private static final String TAG = Update.class.getSimpleName();

    private static final byte[] HEAD_END = {72, 69, 65, 68, 95, 69, 78, 68}; // 484541445F454E44
    public static int OTAmode = 0;
    private static String checkDeviceAddress = "";

    private View viewMainView;
    // Public variables
    public static TextView tvStatusBar;
    // Private variables.
    private String deviceAddress, CodeType;
    private long blockSize;
    private int head, currentBlock, counter_3Bytes, counter_7Bytes;
    private boolean SIGNAL_OTA_Update = false, closeGattConnectionFlag = false, startUpdatingFlag = false,
        progressCdFlag = false, onDestroyed = false;
    private int[] startHead, updateCount;
    private int threeByteBinSize;
    private List<byte[]> startAddress; //24-bits
    private byte[] updateData;
    private int FILE_CHECK_RESULT;
    private boolean ServConnFlag;

    // Handlers
    Handler hTimeoutChecker , hBleSwitchChecker, fstConnHandler;
    public CountDownTimer firstScanAndReconnect, secondScanAndReconnect, discoverServiceCountDown;
    private Thread connectionTimeoutCountDown;

    // Instances
    private BleService bleService;
    private BluetoothGattCharacteristic cmdChar;

    // Thread ticket
    private Timer timer;
    private TimerTask timerTask;

    // UI components
    private ProgressBar pgbProgress, pgbLoading;
    private TextView tvService, tvResp, tvPercent, cdProgress, tvError, tvWrite;
    private Button btnChooseFile, btnChooseFile2, btnCancel, btnStartUpdate;

    /**
     * Checks the GATT table for the update service, its response characteristic and its write
     * characteristic. If any check fails, the status bar shows the matching error and the Start
     * Update button is disabled.
     */
    private void check3byteUUID() {
        final UuidManager um = new UuidManager(getActivity());
        final Uuid uuid = um.get();
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only the last four hex digits of the first UUID group. Example:
                // "xxxxabcd-..." is shown as "abcd".
                tvService.setText("Service ID:" + uuid.getUUID_UPDATE_CODE_SERVICE()
                    .toString().split("-")[0].substring(4));
                tvResp.setText("Resp. Char. ID:" + uuid.getUUID_RESP_INDICATION_CHARACTERISTIC()
                    .toString().split("-")[0].substring(4));
                tvWrite.setText("Write Code Char. ID:" + uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC()
                    .toString().split("-")[0].substring(4));
                // The loading animation and the corresponding count-down events have been completed.
                pgbLoading.setVisibility(View.INVISIBLE);
                cdProgress.setVisibility(View.INVISIBLE);
                progressCdFlag = false;
                viewMainView.setVisibility(View.VISIBLE);
            }
        });
        //Check service
        BluetoothGattService gattService = null;
        // The first service with a matching UUID is used.
        for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                gattService = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }
        if (gattService != null) {
            //Check resp
            BluetoothGattCharacteristic respChar = null;
            for (int i = 0; i < gattService.getCharacteristics().size(); i++) {
                if (gattService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                    respChar = gattService.getCharacteristics().get(i);
                    break;
                }
            }
            if (respChar == null){
                tvStatusBar.setText(R.string.resp_error_uuid);
                btnStartUpdate.setEnabled(false);
                return;
            } else {
                MainActivity.Log.i(TAG, "respChar: "+respChar.getUuid().toString());
                // Requires the properties to be exactly PROPERTY_NOTIFY (16). A characteristic
                // that also has other property bits set is rejected.
                if (respChar.getProperties() != 16) {
                    tvStatusBar.setText(R.string.resp_error_property);
                    btnStartUpdate.setEnabled(false);
                    return;
                }
            }
            //Check write
            BluetoothGattCharacteristic writeChar = null;
            for (int i = 0; i < gattService.getCharacteristics().size(); i++) {
                if (gattService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
                    writeChar = gattService.getCharacteristics().get(i);
                    break;
                }
            }
            if (writeChar == null){
                tvStatusBar.setText(R.string.write_error_uuid);
                btnStartUpdate.setEnabled(false);
                return;
            } else {
                MainActivity.Log.i(TAG, "writeChar: "+writeChar.getUuid().toString());
                // Requires the properties to be exactly PROPERTY_WRITE_NO_RESPONSE (4), with no
                // other bits set.
                if (writeChar.getProperties() != 4) {
                    tvStatusBar.setText(R.string.write_error_property);
                    btnStartUpdate.setEnabled(false);
                    return;
                }
            }
            Handler mHandler = new Handler(getActivity().getBaseContext().getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true); //Allow to choose a file if this device is corrected.
                }
            });
            // This is set before the runnable below is posted, so ThreeByteAction and autoUpdate
            // already see mode 3.
            OTAmode = 3;
            // Both runnables go to the same main looper, so this one runs after the button has
            // been enabled above.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThreeByteAction();
                    autoUpdate();
                }
            });
        } else {
            tvStatusBar.setText(R.string.service_error_uuid);
            btnStartUpdate.setEnabled(false);
        }
    }

    /**
     * Parses the selected file for the current OTAmode and fills in the counters, block tables and
     * progress maximum used by the update. Files that are null or empty are ignored.
     */
    private void checkFile(File selectedFile, byte[] binFile) {
        MainActivity.Log.i(TAG, "Check file");
        if (binFile != null && binFile.length > 0) {
            // Parse or check file exist the information for OTA process.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvError.setText("");
                    pgbProgress.setProgress(0);
                    tvPercent.setText("0%");
                }
            });

            // The first 4 bytes are header. A payload longer than 4096 bytes uses size 4,
            // otherwise 2.
            if ((binFile.length-4) > 4096) threeByteBinSize = 4;
            else threeByteBinSize = 2;
            // The prefix before the first underscore picks the file kind. Example: "app_v1.bin"
            // gives "app".
            String[] filehead = selectedFile.getName().toLowerCase().split("_");

            if (OTAmode == 3) {
                if (filehead[0].toLowerCase().equals("os") || filehead[0].toLowerCase().equals("app")) {
                    int BYTE_SIZE = 8;
                    // Bytes 1..2 are the payload length, big-endian. Example: 0x12 0x34 gives
                    // 0x1234 = 4660, which must equal the file length minus the 4-byte header.
                    int codeSize = Integer.parseInt(String.format("%02x", binFile[1])+String.format("%02x", binFile[2]), 16);
                    // Byte 0 is turned into an 8-character binary string so it can be matched
                    // against the code-type patterns. Example: 0x05 gives "101", padded to
                    // "00000101".
                    String code_Type = Integer.toBinaryString(Integer.parseInt(String.format("%02x", binFile[0]), 16));
                    int diff = BYTE_SIZE - code_Type.length();
                    if (diff > 0) {
                        for (int i = 0; i < diff; i++) code_Type = "0" + code_Type;
                    }
                    MainActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): "+String.valueOf(filehead[0].equals("os")));
                    if (filehead[0].equals("os")) {
                        if (code_Type.equals("00000000"))        CodeType = "00000000";
                        else if (code_Type.equals("00000100"))     CodeType = "00000100";
                        else {
                            tvError.setText(R.string.error_code_type);
                        }
                        btnStartUpdate.setText(R.string.start_update_os_code);
                    } else if (filehead[0].equals("app")) {
                        if (code_Type.equals("00000001"))       CodeType = "00000001";
                        else if (code_Type.equals("00000101"))    CodeType = "00000101";
                        else {
                            tvError.setText(R.string.error_code_type);
                        }
                        btnStartUpdate.setText(R.string.start_update_ap_code);
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }

                    MainActivity.Log.i(TAG, "code type: "+CodeType);

                    if(codeSize != selectedFile.length() - 4){ //size check
                        tvError.setText(R.string.error_code_size);
                    }

                    counter_3Bytes  = 1;
                    counter_7Bytes  = 1;
                    // Packets are taken from offset 4 onward, just past the header.
                    head = 4;
                    updateData = new byte[16];
                    // Set max progress bar
                    pgbProgress.setMax(binFile.length);
                } else {
                    tvError.setText(R.string.error_device_file_incorrect);
                    // A result of 1 means the file prefix does not match the current mode.
                    FILE_CHECK_RESULT = 1;
                }
            } else if (OTAmode == 1 || OTAmode == 2) {
                if (filehead[0].toLowerCase().equals("ota")) {
                    // Bytes 16..19 hold the block count as a 32-bit big-endian value. Formatting
                    // each byte with "%02x" gives two unsigned hex digits, so 0x00 0x00 0x00 0x02
                    // becomes "00000002", which is 2.
                    blockSize = (Long.parseLong(String.format("%02x", binFile[16]) + String.format("%02x", binFile[17]) +
                                                String.format("%02x", binFile[18]) + String.format("%02x", binFile[19])
                                                ,16));
                    MainActivity.Log.i(TAG, "blockSize "+blockSize);
                    // For blockSize = 2: headEndPointer = 36 and headSize = 44, which is the
                    // end-marker offset plus its 8 bytes. Each block's data in the file then
                    // starts at its start address plus headSize.
                    int headSize = (int) blockSize * 8 + 28;
                    int headEndPointer = (int) blockSize * 8 + 20;
                    // The block table starts at byte 22. Each entry is 8 bytes: a 3-byte start
                    // address, a 3-byte end address, and 2 bytes that are not read here.
                    int pointer = 22;
                    if(headEndPointer > 0 && (headEndPointer < binFile.length)) { //Check point
                        byte[] header = {binFile[headEndPointer], binFile[headEndPointer+1], binFile[headEndPointer+2], binFile[headEndPointer+3],
                            binFile[headEndPointer+4], binFile[headEndPointer+5], binFile[headEndPointer+6], binFile[headEndPointer+7]};
                        // The 8 bytes at headEndPointer must match HEAD_END. Any mismatch sets
                        // FILE_CHECK_RESULT to 2.
                        if(!Arrays.equals(header, HEAD_END)){ //Check HEAD
                            tvError.setText(R.string.error_no_header);
                            FILE_CHECK_RESULT = 2;
                        } else {
                            // Pack start address and update count,
                            // calculate the total length which need to update
                            startAddress    = new ArrayList<>();
                            startHead       = new int[(int) blockSize];
                            updateCount     = new int[(int) blockSize];

                            for (int i = 0; i < blockSize; i++) {
                                startAddress.add(new byte[] {binFile[pointer+0],
                                                             binFile[pointer+1],
                                                             binFile[pointer+2]});
                                // Packets in this block = (end address - start address + 1) / 16,
                                // with both addresses read as 24-bit big-endian values. Example:
                                // start 0x001000 and end 0x001FFF give 4096 / 16 = 256 packets of
                                // 16 bytes.
                                updateCount[i] = (Integer.parseInt(String.format("%02x", binFile[pointer+3])
                                                                  +String.format("%02x", binFile[pointer+4])
                                                                  +String.format("%02x", binFile[pointer+5]),16) -
                                                  Integer.parseInt(String.format("%02x", binFile[pointer+0])
                                                                  +String.format("%02x", binFile[pointer+1])
                                                                  +String.format("%02x", binFile[pointer+2]),16) + 1)/16;

                                // File offset of this block's data is its start address plus the
                                // header length. Example: 0x001000 (4096) + 44 = 4140.
                                startHead[i] = Integer.parseInt(String.format("%02x", binFile[pointer+0])
                                                               +String.format("%02x", binFile[pointer+1])
                                                               +String.format("%02x", binFile[pointer+2]),16) + headSize;
                                MainActivity.Log.i(TAG, "startAddress "+ Utils.byteArray2String(new byte[] {binFile[pointer+0], binFile[pointer+1], binFile[pointer+2]})+
                                                        " startHead "+startHead[i]+
                                                        " updateCount "+updateCount[i]);
                                pointer += 8;
                            }
                            int sumUpdateCount = 0;
                            for(int i : updateCount)  sumUpdateCount += i;

                            currentBlock = 0;
                            updateData = new byte[16];
                            // Set max progress bar
                            pgbProgress.setMax((int) (2*blockSize) + sumUpdateCount + 4);
                            FILE_CHECK_RESULT = 0;
                        }
                    } else {
                        tvError.setText(R.string.error_no_header);
                        FILE_CHECK_RESULT = 2;
                    }
                } else {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = 1;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Binds only when the connection mode is not 2, or when the paired HID connection is
        // already up.
        if(BleDevicesList.CONNECTION_MODE!= 2 ||
            BleDevicesList.pairedHIDModeConnected ) {
            ServConnFlag = true;
            MainActivity.Log.i(TAG, "[[[[onServiceConnected()]]]]");
            MainActivity.Log.i(TAG, "Bind bleService and initialize Adapter.");
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.setServiceListener(this);
            bleService.getBleManager().setActivity(getActivity());
            if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
                MainActivity.Log.i(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // The 10-second watchdog runs only while the setting_modified preference is 0.
            if (MainActivity.sharedPref.getInt(getString(R.string.setting_modified), 0) == 0) {
                final Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        hTimeoutChecker.sendMessage(message);
                    }
                });
                //Counting if connection has been executing more than 10seconds or not.
                connectionTimeoutCountDown = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                            if (bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED) {
                                if (!onDestroyed) mthread.start();
                                else MainActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                connectionTimeoutCountDown.start();
            }
            MainActivity.Log.i(TAG, "Start to initialize GATT and connect device.");
            Handler hThreadHandler = new Handler(getActivity().getBaseContext().getMainLooper());
            hThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // connect is called first so that refreshDeviceCache has a GATT object to act
                    // on.
                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                    boolean refreshed = bleService.getBleManager().refreshDeviceCache(bleService.getBleManager().getGatt());
                    MainActivity.Log.i(TAG, "Refresh device cache: "+refreshed);
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        bleService = null;
    }

    private byte[] read(File f) {
        MainActivity.Log.i(TAG, "File size: "+f.length());
        // The buffer is sized from the file length. If opening or reading fails, the array is
        // still returned, holding whatever was read before the failure.
        byte[] bytes = new byte[(int)f.length()];
        int offset = 0;
        int numRead;
        InputStream is = null;
        try {
            try {
                is = new BufferedInputStream(new FileInputStream(f));
                while (offset < bytes.length) {
                    numRead = is.read(bytes, offset, bytes.length-offset);
                    if (numRead > 0) offset += numRead;
                }
                MainActivity.Log.i(TAG, "Num bytes read: "+offset);
            } finally {
                MainActivity.Log.i(TAG, "Closing input stream.");
                if (is != null) is.close();
            }
        } catch (FileNotFoundException e) {
            MainActivity.Log.i(TAG, "File not found.");
        } catch (IOException e) {
            MainActivity.Log.i(TAG, e.toString());
        }
        return bytes;
    }

    @Override
    public void onEnableUpdate() {
        // All flags are set before the start request is written, so the callbacks that follow
        // already see an update in progress.
        startUpdatingFlag = true;
        // Disable choose file and update buttons
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);
        // Mark this flag to close gatt to slave.
        closeGattConnectionFlag = true;
        // Change the condition of OTA update.
        SIGNAL_OTA_Update = true;
        // Send request.
        cmdChar.setValue(Utils.Request_Update_Start());
        // Disabled before the write so the start request cannot be sent twice.
        btnStartUpdate.setEnabled(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        // Show the master-to-slave status message
        tvStatusBar.setText(R.string.master2slave);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Full teardown: clears pending handler messages, cancels every countdown, and stops the
     * timer. The null checks let it run more than once.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);
        if (firstScanAndReconnect != null) { firstScanAndReconnect.cancel(); firstScanAndReconnect = null; }
        if (secondScanAndReconnect != null) { secondScanAndReconnect.cancel(); secondScanAndReconnect = null; }
        if (discoverServiceCountDown != null) { discoverServiceCountDown.cancel(); discoverServiceCountDown = null; }
        if (connectionTimeoutCountDown != null) { connectionTimeoutCountDown.interrupt(); connectionTimeoutCountDown = null; }
        if (timerTask != null) { timerTask.cancel(); timerTask = null; }
        if (timer != null) { timer.cancel(); timer = null; }
    }

    /**
     * Used once connected: stops only the reconnect and timeout countdowns, and leaves the
     * handlers and the timer running.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) { firstScanAndReconnect.cancel(); firstScanAndReconnect = null; }
        if (secondScanAndReconnect != null) { secondScanAndReconnect.cancel(); secondScanAndReconnect = null; }
        if (discoverServiceCountDown != null) { discoverServiceCountDown.cancel(); discoverServiceCountDown = null; }
        if (connectionTimeoutCountDown != null) { connectionTimeoutCountDown.interrupt(); connectionTimeoutCountDown = null; }
    }

    /**
     * The string is resolved on the calling thread. Only the TextView update is posted to the UI
     * thread, because tvStatusBar is a static view.
     */
    public static void updateStatusBar (Activity activity, int statusFlagResId) {
        final String statusBarMessage = (String) activity.getResources().getText(statusFlagResId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(statusBarMessage + "\n" + getTransmittingStatus());
                }
            });
    }

    private void endTag () {
        MainActivity.Log.i(TAG, "***************************************\n"
            + "*****$$$$$$$****$$***$$****$$$$$*******\n"
            + "*****$$*********$$$**$$****$$**$$$*****\n"
            + "*****$$$$$$$****$$*$*$$****$$***$$*****\n"
            + "*****$$*********$$**$$$****$$**$$$*****\n"
            + "*****$$$$$$$****$$***$$****$$$$$*******\n"
            + "***************************************\n");
    }

    public static String getTheDeviceAddrWhichHadConnected(){
        return checkDeviceAddress;
    }
}

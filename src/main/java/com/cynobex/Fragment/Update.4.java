package com.cynobex.Fragment;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynobex.Ble.BleActionsReceiver;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.Log.BleLogMonitor;
import com.cynobex.MainActivity;
import com.cynobex.R;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Fragment that runs the update screen: it listens for BLE events, binds to BleService and
 * receives EnableUpdateDialog clicks. The public static fields outlive any one instance, so
 * onDestroy resets some of them for the next one.
 */
public class Update extends Fragment implements BleServiceListener, ServiceConnection,
        EnableUpdateDialog.onClickListener {

    /* Declare Object */
    private static final String TAG = Update.class.getSimpleName();
    private static final byte[] STATUS_0 = {1, 0};
    private static final byte[] STATUS_1 = {2, 0};
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static boolean indicateEnabled = false;
    public static int OTAmode = 0;
    private static int transmittingStatus = -1;

    public static procedureStatus proStatus;
    private PowerManager.WakeLock wl;
    private BroadcastReceiver bleActionsReceiver;
    private BleService bleService;
    private File file, file2;
    private byte[] filedata, filedata2, OTAstatus;
    private NotificationManager manager;
    public CountDownTimer firstScanAndReconnect;

    FileWriter flw;

    /* UI Interface */
    public static TextView tvStatusBar;
    private TextView tvPercent;
    private ImageView imgConnect;
    private ProgressBar pgbProgress;
    private Button btnChooseFile, btnChooseFile2;
    private MenuItem miLogRecordingOpen, miLogRecordingClose;

    /* Variable */
    Handler hTimeoutChecker;
    private String deviceName, deviceAddress;
    public CountDownTimer discoverServiceCountDown;
    private boolean startCountDownFlag, restartCountDownFlag, onDestroyed, isFirstConnect,
            serviceDiscoverCountDownFlag, closeGattConnectionFlag, UpdatingAbortFlag, enteredSetting;
    private int disconnectedCountDownTimer, resetBTtrigger;


    /* Update process check points */
    private List<String> procedureFlowString;
    private boolean CHKPT1_F1_FISRT_CONNECTED, CHKPT2_F1_FIRST_DISCONNECT,
            CHKPT3_F1_SECOND_CONNECTED, CHKPT9_F1_END_BIN, CHKPT11_F1_THIRD_CONNECTED;
    private boolean CHKPT1_F2_FISRT_CONNECTED;

    @Override
    public void onStart() {
        super.onStart();
        // Mode 2 without a paired HID connection skips both receiver registration and service
        // binding, so onDestroy cannot assume either was done.
        if (BleDevicesList.CONNECTION_MODE == 2 && !BleDevicesList.pairedHIDModeConnected) {
            // Avoid bindService if user in HID mode without connecting to bleDevice
        } else {
            MainActivity.Log.i(TAG, "[[[[onStart()]]]]");
            MainActivity.Log.i(TAG, "MainActivity.enterOnce: " + MainActivity.enterOnce);
            getActivity().registerReceiver(bleActionsReceiver,
                    BleActionsReceiver.createIntentFilter());
            Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
            getActivity().bindService(gattServiceIntent, this, getActivity().BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MainActivity.Log.i(TAG, "requestCode: " + Integer.toString(requestCode)
                + " resultCode: " + Integer.toString(resultCode));
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String fileSelected = intent.getStringExtra("fileSelected");
            if (OTAmode == 2) {
                btnChooseFile2.setText("File Name:" + fileSelected);
            }
            else if (OTAmode == 1 || OTAmode == 3) {
                btnChooseFile.setText("File Name:" + fileSelected);
            }
            file = new File(fileSelected);
            filedata = read(file);
            // read() may return null or an empty array; only a non-empty file is logged.
            if (filedata != null && filedata.length > 0) {
                StringBuilder sb = new StringBuilder(filedata.length);
                for (byte byteChar : filedata)
                    sb.append(String.format("%02X ", byteChar));
                // Each byte prints as three characters ("XX "), so 59 characters cover the first
                // 20 bytes without the trailing space (20 * 3 - 1).
                MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " "
                        + sb.toString().substring(0, Math.min(59, sb.length())));
            }
        }
        // Request code 1 carries the second file under the "fileSelected2" extra and always labels
        // btnChooseFile.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String fileSelected = intent.getStringExtra("fileSelected2");
            btnChooseFile.setText("File Name:" + fileSelected);

            file2 = new File(fileSelected);
            filedata2 = read(file2);
            if (filedata2 != null && filedata2.length > 0) {
                StringBuilder sb2 = new StringBuilder(filedata2.length);
                for (byte byteChar : filedata2)
                    sb2.append(String.format("%02X ", byteChar));
                // 47 characters cover the first 16 bytes (16 * 3 - 1).
                MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " "
                        + sb2.toString().substring(0, Math.min(47, sb2.length())));
            }
        }
    }

    @Override
    public void onDestroy() {
        MainActivity.Log.i(TAG, "[[[[onDestroy()]]]]");
        // Send Abort alert to device while updating state
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            MainActivity.Log.i(TAG, "Update is aborted!");
            vSendAbortAlert();
        }
        // Any failure while closing, including flw still being null, is printed and teardown
        // continues.
        try {
            flw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.Log.i(TAG, "BleDevicesList.scanner.isScanning: "
                + BleDevicesList.scanner.isScanning);
        BleDevicesList.scanner.stop();
        // Only a value of 1 is cleared; since these fields are static, any other value carries
        // into the next instance.
        if (UpdateDone == 1) {
            UpdateDone = 0;
        }
        if (OneBinUpdateDone == 1) {
            OneBinUpdateDone = 0;
        }
        BleLogMonitor.startRecoringFlag = false;
        super.onDestroy();
        onDestroyRemovingAllThread();
        manager.cancelAll();
        // Check Gatt
        MainActivity.intoUpdate = false;
        if (bleService != null) {
            if (bleService.getBleManager().getState() == 2 &&
                    BleDevicesList.CONNECTION_MODE == 0) {
                bleService.getBleManager().disconnect();
            }
        }
        // Registering first means unregisterReceiver always has a registration to remove, even
        // when onStart skipped it. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(bleActionsReceiver,
                BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);
        Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
        // Binding first means unbindService always has a binding to release; unbinding a
        // connection that is not bound throws IllegalArgumentException.
        getActivity().bindService(gattServiceIntent, this, getActivity().BIND_AUTO_CREATE);
        getActivity().unbindService(this);
        wl.release();
        onDestroyed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        MainActivity.Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        MainActivity.Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_update, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent(getActivity(), BleLogMonitor.class);

        switch (id) {
            case R.id.action_settings:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                    }
                }, R.string.dialog_version, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return true;
            case R.id.logcat_recording:         // start
                BleDevicesList.logClosed = false;

//              Use the system time to set the file names which could be noted the start time of service.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                Date currentDate = new Date();
                String namingLog = sdf.format(currentDate);
                MainActivity.Log.setSwitchFlag(true);
                MainActivity.Log.setFileName(namingLog);
                BleLogMonitor ble = new BleLogMonitor();
                ble.setFileName(namingLog);
//              Clear the previous records.
                try {
                    // Clears the logcat buffer so the recording starts from this point. If this
                    // fails, the error is printed and recording starts anyway.
                    new ProcessBuilder()
                            .command("logcat", "-c")
                            .redirectErrorStream(true)
                            .start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ble.setStartRecoringFlag(true);
                getActivity().getBaseContext().startService(intent);

                MainActivity.Log.i(TAG, "Start log-recording, version: " + getResources().getText(R.string.dialog_version));

                break;
            case R.id.stop_recording:          // stop
                BleDevicesList.logClosed = true;
                MainActivity.Log.setSwitchFlag(false);
                MainActivity.Log.closeFile();

                getActivity().getBaseContext().stopService(intent);
                break;
            case R.id.setting:
                enteredSetting = true;
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(TAG)
                        .replace(R.id.update_container, Setting.newInstance(null, null))
                        .commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The setting entry is kept only for OTA modes other than 1 and 2.
        if (OTAmode == 1 || OTAmode == 2) {
            menu.removeItem(R.id.setting);
        }

        miLogRecordingOpen = menu.findItem(R.id.logcat_recording);
        miLogRecordingClose = menu.findItem(R.id.stop_recording);

        // Exactly one of start and stop recording is shown, depending on whether the log service
        // is already running.
        if (!BleLogMonitor.isServiceRunning(getActivity().getBaseContext(), BleLogMonitor.class.getName())) {
            miLogRecordingOpen.setVisible(true);
            miLogRecordingClose.setVisible(false);
        } else {
            miLogRecordingClose.setVisible(true);
            miLogRecordingOpen.setVisible(false);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    public void onConnected() {
        MainActivity.Log.i(TAG, "bleDevice connected");
        MainActivity.editor.putInt(getString(R.string.setting_modified), 1);
        MainActivity.editor.commit();

        startCountDownFlag = false;
        restartCountDownFlag = false;
        resetBTtrigger = 0;
        onConnectedRemovingThreads();
        BleDevicesList.scanner.stop();
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);

        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);

        // Timeout tracking and the first checkpoint run only on the first connection of this
        // fragment.
        if (isFirstConnect) {
            Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            // The flag is raised in onTick and dropped in onFinish. While it is raised, no second
            // discovery timer is created.
            if (!serviceDiscoverCountDownFlag) {
                discoverServiceCountDown = new CountDownTimer(10 * 1000, 10 * 1000) {
                    public void onTick(long millisUntilFinished) {
                        serviceDiscoverCountDownFlag = true;
                    }

                    // After 10 s, a link that is still not disconnected makes the worker thread
                    // post message 2 to hTimeoutChecker, unless the fragment is already destroyed.
                    public void onFinish() {
                        if (bleService.getBleManager().getGattState() != BluetoothProfile.STATE_DISCONNECTED) {
                            if (!onDestroyed) {
                                mthread.start();
                            } else {
                                MainActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        } else {
                            MainActivity.Log.i(TAG, "Discover successfully.");
                        }
                        serviceDiscoverCountDownFlag = false;
                    }
                }.start();
            }

            CHKPT1_F1_FISRT_CONNECTED = true;
            CHKPT1_F2_FISRT_CONNECTED = true;
            // Flow entries are indexed by checkpoint number minus one (CHKPT1 -> 0, CHKPT3 -> 2,
            // CHKPT11 -> 10), so the list needs at least 11 entries.
            taggingPoints(procedureFlowString.get(0));

            isFirstConnect = false;
        }


        // Check if is the first time to connect. If it is, set the flag in SP.
        if (MainActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            MainActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            MainActivity.editor.commit();
        }

        // The second connection is recognised only after the first disconnect checkpoint. The
        // third is recognised only after the end-of-bin checkpoint, and only when the
        // first-disconnect flag is not set.
        if (CHKPT2_F1_FIRST_DISCONNECT) {

            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        } else if (CHKPT9_F1_END_BIN) {

            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }
    }

    @Override
    public void onDisconnected() {
        MainActivity.Log.i(TAG, "bleDevice disconnected");

        // The UI fields are touched only while the view exists; a disconnect after the view is
        // gone changes no state here.
        if (getView() != null) {
            MainActivity.Log.i(TAG, "set indicateEnabled: false");
            indicateEnabled = false;
            transmittingStatus = -1;
            proStatus = procedureStatus.Normal;
            imgConnect.setImageResource(R.drawable.connect_cross);
            pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

            // For disabled button
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);

            // The bond state is read before the GATT is closed and cleared, because the device is
            // reached through that GATT.
            int bondState = bleService.getBleManager().getGatt().getDevice().getBondState();
            if (closeGattConnectionFlag) {
                bleService.getBleManager().getGatt().close();
                bleService.getBleManager().setGattNull();
            }
            // A disconnect in the middle of a transfer marks the update as aborted rather than
            // just disconnected.
            if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
                UpdatingAbortFlag = true;
                tvStatusBar.setText(getResources().getString(R.string.disconnected)
                        + getResources().getString(R.string.update_unsuccessfully));
            } else {
                tvStatusBar.setText(R.string.disconnected);
                if (OTAmode == 2) {
                    if (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1)) {
                        tvStatusBar.setText("Prepare to Update");
                    }
                }
            }
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;


            // An unbonded device, or a connection mode that is already decided, goes straight to
            // reconnection. A bonded device with mode -1 first waits to learn whether HID mode
            // applies.
            if (bondState == BluetoothDevice.BOND_NONE || BleDevicesList.CONNECTION_MODE != -1) {
                if (BleDevicesList.CONNECTION_MODE == 0 || BleDevicesList.CONNECTION_MODE == 1) {
                    MainActivity.Log.i(TAG, "Connection mode: " + BleDevicesList.CONNECTION_MODE
                            + ", Start scan.");
                    BleDevicesList.clearReconnDeviceList();
                    BleDevicesList.scanner.start();
                } else if (BleDevicesList.CONNECTION_MODE == 2) {
                    MainActivity.Log.i(TAG, "Connection mode: " + BleDevicesList.CONNECTION_MODE
                            + ", Wait for auto reconnecting.");
                    // In mode 2 the reconnect timer is not started; reconnection is left to the
                    // system.
                    return;
                }

                firstReConnectionGo();
                firstScanAndReconnect.start();
            } else {
                // Up to 30 checks, one every 0.5 s over 15 s.
                new CountDownTimer(15 * 1000, 500) { // check HID mode each 0.5s in 15s
                    public void onTick(long millisUntilFinished) {
                        // Mode is switched to 2 only while it is still undecided (-1), so a mode
                        // set elsewhere is not overwritten.
                        if (BleDevicesList.pairedHIDModeConnected &&
                                BleDevicesList.CONNECTION_MODE == -1) {
                            BleDevicesList.CONNECTION_MODE = 2;
                            MainActivity.Log.i(TAG, "The result of first checking connection mode: "
                                    + BleDevicesList.CONNECTION_MODE);
                        }
                    }

                    public void onFinish() {
                        // If no HID connection appeared within 15 s, mode 1 is fixed and scanning
                        // starts. Otherwise mode 2 from onTick stands and nothing more is done.
                        if (!BleDevicesList.pairedHIDModeConnected) {
                            BleDevicesList.CONNECTION_MODE = 1;
                            MainActivity.Log.i(TAG, "The result of first checking connection mode: "
                                    + BleDevicesList.CONNECTION_MODE + ", Start scan.");
                            BleDevicesList.clearReconnDeviceList();
                            BleDevicesList.scanner.start();

                            firstReConnectionGo();
                            firstScanAndReconnect.start();
                            return;
                        }
                    }
                }.start();
            }
        }
    }

}

package com.cynobex.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.TextView;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.CCallBack;
import com.cynobex.CallBack;
import com.cynobex.Dialog.ChooseOTAModeDialog;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Fragment that drives the OTA update after connection. The OTA service leads to flow 1 when it
 * has no status characteristic and to flow 2 when it has one; the 3-byte service path goes through
 * check3byteUUID.
 */
public class Update extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG = Update.class.getSimpleName();

    public static TextView tvStatusBar;

    private Button btnChooseFile, btnChooseFile2;    //Flow1, Flow2

    private boolean ServConnFlag;
    private BleService bleService;

    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;

    public static procedureStatus proStatus;

    Handler hAutoUpdateProcess;
    private Thread tFlowCheckingThread;
    private Thread autoUpdateThread;

    // Bluetooth UUID To Commute with Device
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    private static final byte[] OTA_DATA = {0x4F, 0x54, 0x41, 0x5F, 0x44, 0x41, 0x54, 0x41};  //"OTA_DATA"
    private static final byte[] OTA_CMD = {0x4F, 0x54, 0x41, 0x5F, 0x43, 0x4D, 0x44};   //"OTA_CMD"
    private static final byte[] USER_APP_OTA = {0x55, 0x53, 0x45, 0x52, 0x5F, 0x41, 0x50, 0x50, 0x5F, 0x4F, 0x54, 0x41};  //"USER_APP_OTA"

    /**
     * Compared in checkOTAcmd with the status read from the device: this value selects the "Lib"
     * title and checkpoint 3.
     */
    private static final byte[] STATUS_1 = {0x02, 0x00};

    /**
     * This value selects the "App" title and checkpoint 11.
     */
    private static final byte[] STATUS_2 = {0x02, 0x01};

    public static int OneBinUpdateDone = 0;

    public CountDownTimer discoverServiceCountDown;

    private boolean OTA_EXIST;
    private boolean THREE_BYTE_EXIST;
    private boolean hasStatus;
    private boolean startUpdatingFlag;  //For dialog

    private byte[] OTAstatus;

    public static boolean indicateEnabled = false;
    private boolean onDestroyed;    //For dialog
    public static int OTAmode = 0;
    private boolean isServiceDiscover;
    private boolean pauseUpdating;

    private static int transmittingStatus = (-1);

    private List<String> procedureFlowString;

    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;
    private boolean pFSsetted;

    //================================================== Status Updating Semantic (Srv Callback) ==================================================
    @Override
    public void onServiceDiscovered() {
        MainActivity.Log.i(TAG, "onServiceDiscovered");
        // Cancelling stops the timer's onFinish from running after discovery has already
        // succeeded.
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        isServiceDiscover = true;
        transmittingStatus = 8;
        proStatus = procedureStatus.ServiceFound;

        updateStatusBar(getActivity(), R.string.master2slave);
        if (OTAmode == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                }
            });
        }
        // The Thread is posted to hAutoUpdateProcess as a Runnable, so its run() executes on that
        // handler's looper and no new thread is started.
        tFlowCheckingThread = new Thread(new Runnable() {   //Waits until the service binding is ready.
            @Override
            public void run() {
                int countWaitTime = 0;
                // Polls every 50 ms until the service binding is ready. countWaitTime is only
                // logged and does not end the wait.
                while (!ServConnFlag) {
                    try {
                        MainActivity.Log.i(TAG, "Wait to bind service... (" + countWaitTime + ")");
                        Thread.sleep(50);
                        countWaitTime++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Both flags are checked on every service, so a device that has both services sets
                // both.
                for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
                    if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)) {
                        MainActivity.Log.i(TAG, "OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                        OTA_EXIST = true;
                    }
                    if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_3BYTE)) {
                        MainActivity.Log.i(TAG, "3Byte service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                        THREE_BYTE_EXIST = true;
                    }
                }

                BluetoothGattService bleGattOTAService = null;
                BluetoothGattService bleGatt3ByteService;
                BluetoothGattCharacteristic SelectorChar = null;
                // SelectorChar is only used in the branch where both services exist.
                if (OTA_EXIST) bleGattOTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                if (THREE_BYTE_EXIST) {
                    bleGatt3ByteService = bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                    SelectorChar = bleGatt3ByteService.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                }

                // OTAmode 0 means no mode is chosen yet. checkOTAcmd sets 1, a successful status
                // read sets 2, and 3 goes straight to the 3-byte check.
                if (OTAmode == 0) { //OTA mode not chosen yet
                    MainActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                    // If neither service exists, none of these branches runs and the procedure
                    // does not continue.
                    if (OTA_EXIST && !THREE_BYTE_EXIST) {
                        Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                        final BluetoothGattService service = bleGattOTAService;
                        connectHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.Log.i(TAG, "MainActivity.disOnce: " + MainActivity.disOnce);
                                checkOTAdata(service);
                            }
                        });
                        // This is posted right after the descriptor check is queued, not after it
                        // finishes, because checkOTAdata's read completes asynchronously.
                        hAutoUpdateProcess.post(autoUpdateThread);
                    } else if (!OTA_EXIST && THREE_BYTE_EXIST) {
                        check3byteUUID();
                    } else if (OTA_EXIST && THREE_BYTE_EXIST) {
                        final BluetoothGattService service = bleGattOTAService;
                        bleService.getBleManager().readCharacteristic(SelectorChar, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                // The user may choose the mode only when the selector value is
                                // exactly the "USER_APP_OTA" bytes. Any other value goes to the
                                // 3-byte path.
                                if (Arrays.equals(characteristic.getValue(), USER_APP_OTA)) {
                                    ChooseOTAModeDialog.newInstance(new ChooseOTAModeDialog.onClickListener() {
                                        @Override
                                        public void OTAMode() {//with OTA
                                            Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                                            connectHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.Log.i(TAG, "MainActivity.disOnce: " + MainActivity.disOnce);
                                                    checkOTAdata(service);
                                                }
                                            });
                                            hAutoUpdateProcess.post(autoUpdateThread);
                                        }

                                        @Override
                                        public void ThreeByteMode() {//with Three Byte
                                            check3byteUUID();
                                        }
                                    }).show(getActivity().getFragmentManager(), ChooseOTAModeDialog.TAG);
                                } else {
                                    check3byteUUID();
                                }
                            }
                        });
                    }
                } else if (OTAmode == 1 || OTAmode == 2) {
                    Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                    final BluetoothGattService service = bleGattOTAService;
                    connectHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.Log.i(TAG, "MainActivity.disOnce: " + MainActivity.disOnce);
                            checkOTAdata(service);
                        }
                    });
                    hAutoUpdateProcess.post(autoUpdateThread);
                } else if (OTAmode == 3) {
                    check3byteUUID();
                }
            }
        });
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }

    //get descriptor OTA_DATA from server
    private void checkOTAdata(final BluetoothGattService service) {
        BluetoothGattCharacteristic dataChar = service.getCharacteristic(UUID_OTA_DATA);
        if (dataChar != null) {
            BluetoothGattDescriptor descriptor = dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
                bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if( status == BluetoothGatt.GATT_SUCCESS ) {
                            String descriptorLine = "";
                            for (int i = 0; i < descriptor.getValue().length; i++) {
                                // Integer.toHexString sign-extends negative bytes, so 0xFA is
                                // logged as "FFFFFFFA". This only affects the log.
                                descriptorLine += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            MainActivity.Log.i(TAG, "OTA DATA Descriptor: " + descriptorLine);
                            // Arrays.equals needs the same length and content, so a value with one
                            // extra trailing byte does not match and goes to the 3-byte path.
                            if (Arrays.equals(descriptor.getValue(), OTA_DATA)) {
                                checkOTAstatus(service);
                            } else {
                                check3byteUUID();
                            }
                        } else {
                            // Any non-success status reads the descriptor again, with no retry
                            // limit.
                            checkOTAdata(service);//retry read OTA_DATA descriptor
                        }
                    }
                });
            } else {//read descriptor not found
                MainActivity.Log.i(TAG, "descriptor \"OTA_DATA\" not found!!");
                MainActivity.Log.i(TAG, "set indicateEnabled: true");
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }
            if (!onDestroyed) {
                // This runs as soon as the read is queued, before its callback reports the result.
                updateStatusBar(getActivity(), R.string.slave2master);
            }
        } else {
            check3byteUUID();
        }
    }

    //get descriptor OTA_CMD from server
    private void checkOTAcmd(final BluetoothGattService service) {
        final BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
        if (cmdChar != null) {
            BluetoothGattDescriptor descriptor = cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
                // This is set before the read starts. When the call comes from checkOTAstatus, the
                // caller overwrites it with 2 afterwards.
                OTAmode = 1;
                bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if( status == BluetoothGatt.GATT_SUCCESS ) {
                            if (Arrays.equals(descriptor.getValue(), OTA_CMD)) {
                                String descriptorLine = "";
                                for (int i = 0; i < descriptor.getValue().length; i++) {
                                    descriptorLine += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                                }
                                MainActivity.Log.i(TAG, "OTA CMD Descriptor: " + descriptorLine);

                                int retryCountDown = 10;
                                // The loop makes at most 11 indicate calls with 10 sleeps of 50
                                // ms, about 0.5 s. A count of zero after the loop is taken as
                                // failure.
                                while(!bleService.getBleManager().indicateCharacteristic(cmdChar) && retryCountDown > 0) {
                                    retryCountDown--;
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (retryCountDown <= 0) {
                                    tvStatusBar.setText("Indicate enabling failed.");
                                } else {
                                    proStatus = procedureStatus.Normal;
                                    updateStatusBar(getActivity(), R.string.master2slave);
                                    transmittingStatus = -1;
                                    if (!hasStatus) {
                                        MainActivity.Log.i(TAG, "Flow type: OTA_FLOW1");
                                        builder.setContentTitle(getResources().getText(R.string.notification_title));
                                        printFlow1ProcedureResult();
                                        // The tag list is built only while pFSsetted is false, so
                                        // repeated passes through here keep the list that was
                                        // built first.
                                        if (!pFSsetted) {
                                            initialProcedureTagFlow1();
                                            pFSsetted = true;
                                        }
                                    } else {
                                        MainActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                        } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                        }
                                        if (!pFSsetted) {
                                            initialProcedureTagFlow2();
                                            pFSsetted = true;
                                        }
                                        //================================== Chk pt tag generator entry 2 ===================================
                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                            CHKPT3_F2_SECOND_CONNECTED = true;
                                            taggingPoints(procedureFlowString.get(2));
                                        } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                            CHKPT11_F2_THIRD_CONNECTED = true;
                                            taggingPoints(procedureFlowString.get(10));
                                        } else if (CHKPT12_F2_APP_END_BIN) {
                                            CHKPT14_F2_FOURTH_CONNECTED = true;
                                            taggingPoints(procedureFlowString.get(13));
                                        }
                                        printFlow2ProcedureResult();
                                    }
                                    showOTAuUID();
                                    getActivity().invalidateOptionsMenu();
                                }
                            } else {//check not match
                                check3byteUUID();
                            }
                        } else {
                            checkOTAcmd(service);//retry read OTA_CMD descriptor
                        }
                    }
                });
            } else {//read descriptor not found
                MainActivity.Log.i(TAG, "descriptor \"OTA_CMD\" not found!!");
                MainActivity.Log.i(TAG, "set indicateEnabled: true");
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }
            updateStatusBar(getActivity(), R.string.slave2master);
        } else {
            check3byteUUID();
        }
    }

    //read OTAstatus characteristic from server
    private void checkOTAstatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        MainActivity.Log.i(TAG, "Status exist: " + String.valueOf(statusChar != null));
        if (statusChar != null) {
            hasStatus = true;
            bleService.getBleManager().readCharacteristic(service.getCharacteristic(UUID_OTA_STATUS), new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) { //read status succeeded
                        // checkOTAcmd's callback compares OTAstatus, which is assigned only after
                        // this call returns. The comparison depends on that callback running
                        // later. OTAmode ends as 2 because it is set after checkOTAcmd has set it
                        // to 1.
                        checkOTAcmd(service);
                        OTAmode = 2;
                        OTAstatus = characteristic.getValue();
                        // A status value shorter than two bytes throws
                        // ArrayIndexOutOfBoundsException here.
                        MainActivity.Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                        SecAction(characteristic.getValue());
                    } else {
                        // A failed status read is retried with no limit.
                        checkOTAstatus(service);
                    }
                }
            });
            updateStatusBar(getActivity(), R.string.slave2master);
        } else {
            // With no status characteristic the procedure takes flow 1. FirAction runs while the
            // OTA_CMD read is still pending.
            OTAmode = 1;
            checkOTAcmd(service);
            FirAction();
        }
    }

    //Flow 1: shows the result once the update has completed
    private void FirAction() {
        initialChooseFileBtnText(1);
        // The default is 1, so when no result has been stored the update counts as completed and
        // the success message is shown.
        long updatingResult = MainActivity.sharedPref.getInt(getString(R.string.updating_result), 1);
        MainActivity.Log.i(TAG, "Setting modified: " + String.valueOf(updatingResult));
        // Either the static flag or the stored result is enough to report completion.
        if (OneBinUpdateDone == 1 || updatingResult == 1) {
            MainActivity.Log.i(TAG, "Update has Completed, show message.");
            startUpdatingFlag = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    // While updating is paused, a notification is posted instead of the dialog.
                    if (!pauseUpdating) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // The flag is cleared only in the dialog branch. After the notification
                        // path it stays 1, so the next call of this method reports completion
                        // again.
                        OneBinUpdateDone = 0;
                    } else {
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        // This assignment replaces every flag that build() set, leaving only
                        // auto-cancel, so tapping the notification dismisses it.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // The id is fixed at 1, so a later notification with the same id replaces
                        // this one.
                        manager.notify(1, notification);
                    }
                    endTag();
                    initialFlow1CheckPoints();
                    // Storing 0 means a later call reports completion only if OneBinUpdateDone is
                    // 1 again. commit() writes synchronously before the UI task ends.
                    MainActivity.editor.putInt(getString(R.string.updating_result), 0);
                    MainActivity.editor.commit();
                }
            });
        }
    }
}

package com.cynobex.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynobex.Ble.BleActionsReceiver;
import com.cynobex.Ble.BleManager;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Update extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private final static String TAG= Update.class.getSimpleName();
    ///<Value of Characteristic>///
    private final static UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private final static byte[] STATUS_0 = {0x01,0x00};

    ///<Result>///
    public static int UpdateDone= 0;
    public static int OneBinUpdateDone= 0;
    public static int ThreeByteUpdateDone= 0;
    public static boolean indicateEnabled = false;
    public static boolean RecoverGatt = false;

    public static int OTAmode = 0;

    ///<Timer>///
    public CountDownTimer secondScanAndReconnect;
    private final int highSpeedSendTimes = 4;
    ///<Bluetooth Service>///
    private BleService bleService;
    private BluetoothGattCharacteristic cmdChar;
    private String deviceAddress;

    ///<Notification>///
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;
    private NotificationManager manager;

    ///<View>///
    public static TextView tvStatusBar;
    private Button btnChooseFile, btnChooseFile2;
    private ImageView imgConnect;
    private ProgressBar pgbProgress;
    private TextView cdProgress;

    ///<Constant>///
    private final int FILE_ERROR_FILE_IS_VALID = 0;
    private final int FILE_ERROR_FILE_INCORRECT = 1;
    private final int FILE_ERROR_NO_HEADER = 2;

    ///<Flag>///
    private int SentZNZZOnFLOW1 = 0, FILE_CHECK_RESULT = 0;
    private boolean SentZNZZOnFLOW2 = false;
    private boolean restartCountDownFlag = false, startCountDownFlag = false, progressCdFlag = true;
    private boolean isServiceDiscover = false;
    private boolean hasStatus = false;
    private boolean file1HasBeenSelected = false, file2HasBeenSelected = false;
    private boolean onDestroyed = false;
    private boolean isFirstConnect = true;
    private boolean serviceDiscoverCountDownFlag = false;
    private boolean startUpdatingFlag = false;

    private boolean highSpeedMode = false;
    private boolean isOTALoop = false;
    private boolean pFSsetted = false;
    private boolean skipOTALoop = false;
    private boolean closeGattConnectionFlag = false;
    private boolean bleSwitchStatus = true;
    private boolean OTA_EXIST = false, THREE_BYTE_EXIST = false;
    private boolean UpdatingAbortFlag = false;
    private boolean enteredSetting = false;
    ///<Counter>///
    private int disconnectedCountDownTimer = 0, progressCdCounter = 0, resetBTtrigger = 0, timerCounter = 0;
    /**
     * OTAstatus starts out as the same array object as STATUS_0. Writing into its elements would
     * change STATUS_0 too, unless OTAstatus is first assigned a new array.
     */
    private byte[] OTAstatus = STATUS_0;

    /**
     * The receiver is built with this fragment as its listener when the field is initialized.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    ///<Super Flow Array>///
    private Map<Integer, String> procedureFlow = new HashMap<>();
    private List<String> procedureFlowString = new ArrayList<>();
    private int procedureFlowStartNum = 1;

    ///<3 bytes binary file>///
    private int threeByteBinSize = 2;

    ///<Automatic Check Point>///
    private boolean CHKPT1_F1_FISRT_CONNECTED = false;
    private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F1_SECOND_CONNECTED = false;
    private boolean CHKPT4_F1_START_BUTTON = false;
    private boolean CHKPT5_F1_CUSTOMER_OK = false;
    private boolean CHKPT6_F1_PRODUCT_OK = false;
    private boolean CHKPT7_F1_FIRMWARE_OK = false;
    private boolean CHKPT8_F1_LETS_START = false;
    private boolean CHKPT9_F1_END_BIN = false;
    private boolean CHKPT10_F1_SECOND_DISCONNECT = false;
    private boolean CHKPT11_F1_THIRD_CONNECTED = false;

    private boolean CHKPT1_F2_FISRT_CONNECTED = false;
    private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F2_SECOND_CONNECTED = false;
    private boolean CHKPT4_F2_START_BUTTON = false;
    private boolean CHKPT5_F2_CUSTOMER_OK = false;
    private boolean CHKPT6_F2_PRODUCT_OK = false;
    private boolean CHKPT7_F2_FIRMWARE_OK = false;
    private boolean CHKPT8_F2_LETS_START = false;
    private boolean CHKPT9_F2_LIB_END_BIN = false;
    private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
    private boolean CHKPT11_F2_THIRD_CONNECTED = false;
    private boolean CHKPT12_F2_APP_END_BIN = false;
    private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
    private boolean CHKPT14_F2_FOURTH_CONNECTED = false;

    private boolean SIGNAL_OTA_Update = false;

    public Update() {
        // Required empty public constructor
    }

    /**
     * Each Thread object can be started only once; a second start() throws
     * IllegalThreadStateException. To write this command again, a new Thread is needed.
     */
    private Thread tRequestOTALoop = new Thread(new Runnable() {
        @Override
        public void run() {
            // The service lookup runs before the onDestroyed check, so bleService must already be
            // set when the thread starts.
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            if (!onDestroyed) {
                BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
                // WRITE_TYPE_DEFAULT asks for a write with response.
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(Utils.Request_OTA_Loop());
                bleService.getBleManager().writeCharacteristic(cmdChar);
            }
        }
    });

    /**
     * This uses the same write path as tRequestOTALoop and sends Request_Update_Start instead.
     */
    private Thread tResetConnInterval = new Thread(new Runnable() {
        @Override
        public void run() {
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            if (!onDestroyed) {
                BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(Utils.Request_Update_Start());
                bleService.getBleManager().writeCharacteristic(cmdChar);
            }
        }
    });

    Handler hAutoUpdateProcess = new Handler();
    private Thread autoUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            MainActivity.Log.i(TAG, "indicateEnabled(a): "+indicateEnabled);

            long checkFlowStartTime = System.currentTimeMillis();
            // This polls every 50 ms with no time limit. The thread does not go on until
            // indicateEnabled becomes true.
            while (true){
                if(indicateEnabled)
                {break;}
                try {
                    Thread.sleep(50);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // autoUpdate runs only for OTAmode 1 or 2. Other modes end the thread after the wait.
            if(OTAmode==1 || OTAmode==2) {

                MainActivity.Log.i(TAG,"indicateEnabled(b): "+indicateEnabled);

                long checkFlowEndTime = System.currentTimeMillis();
                long total = checkFlowEndTime - checkFlowStartTime;
                MainActivity.Log.i(TAG, "total wait: " + total + " milliseconds");

                MainActivity.Log.i(TAG, "OTAmode: " + OTAmode);
                MainActivity.Log.i(TAG, "startUpdatingFlag: " + startUpdatingFlag);
                if (!startUpdatingFlag) {
                    // This thread is not the UI thread, so view changes are posted to the main
                    // looper.
                    Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            tvStatusBar.setText("");
                            btnChooseFile.setEnabled(true);
                            btnChooseFile2.setEnabled(true);
                        }
                    });
                }
                autoUpdate();
            }
        }
    });

    Handler fstConnHandler = new Handler();

    /**
     * For what == 1 (connection timeout), dismissing the dialog goes back. For what == 2 (service
     * discovery timeout), dismissing leaves the screen as it is.
     */
    Handler hTimeoutChecker = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            getActivity().onBackPressed();
                        }
                    }, R.string.connection_timeout, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                    break;
                case 2:
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                        }
                    }, R.string.service_discovering_timeout, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                    break;
            }

            super.handleMessage(msg);
        }
    };

    private boolean pauseUpdating = false;
    private boolean ServConnFlag = false;

    Handler hBleSwitchChecker = new Handler();
    Runnable rBleSwitchChecker = new Runnable() {
        @Override
        public void run() {

            if (ServConnFlag) {
                // While the adapter is off, the state is forced to 0 and the status text is
                // refreshed on every tick with the seconds counted.
                if (!bleService.getBleManager().getAdapter().isEnabled()) {
                    bleService.getBleManager().setState(0);
                    tvStatusBar.setText("Bluetooth is shut down by Android.\nSystem try to recover it... ("+String.valueOf(timerCounter)+"s)");

                    //■■■■■■■■enable after 30s waitting■■■■■■■■
                    if(timerCounter>0 && timerCounter%30==0) {
                        MainActivity.Log.i(TAG, "Waiting too long time, enable again.");
                        bleService.getBleManager().getAdapter().enable();
                    }
                    //■■■■■■■■enable after 30s waitting■■■■■■■■

                    if (bleSwitchStatus) {//Just enable bluetooth after bluetooth is shut down.
                        MainActivity.Log.i(TAG, "bluetooth OFF, trying to recover it.");
                        RecoverGatt = true;

                        MainActivity.Log.i(TAG,"set indicateEnabled: "+"false");
                        // This is cleared so that anything polling indicateEnabled waits for a
                        // fresh value after the link is rebuilt.
                        indicateEnabled = false;

                        imgConnect.setImageResource(R.drawable.connect_cross);
                        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                        bleSwitchStatus = false;
                        //■■■■■■■■enable adapter■■■■■■■■
                        bleService.getBleManager().getAdapter().enable();
                        //■■■■■■■■enable adapter■■■■■■■■
                    }
                    timerCounter += 1;

                } else {
                    if (!bleSwitchStatus) {//Bluetooth has just been turned back on.
                        MainActivity.Log.i(TAG, "bluetooth ON");
                        // The counter is reset so the 30 s re-enable cycle starts over on the next
                        // off period.
                        timerCounter = 0;//reset the timer to 0
                        tvStatusBar.setText("");
                        bleSwitchStatus = true;

                        //////Directly Connect back to the target device///////
                        tvStatusBar.setText(R.string.disconnected);
                        // startCountDownFlag makes timerTaskHandler show the "Scanning device"
                        // countdown while the reconnect window runs.
                        startCountDownFlag = true;
                        disconnectedCountDownTimer = 0;
                        BleDevicesList.scanner.start();
                        // There are 29000 ms in total with a tick every 2000 ms, so about 14
                        // ticks. The logged count is integer division, so the first tick shows
                        // 29000 / 2000 = 14.
                        secondScanAndReconnect = new CountDownTimer(29000, 2000) {

                            public void onTick(long millisUntilFinished) {

                                String connectedAddress = bleService.getBleManager().getConnectedDeviceAddress();
                                MainActivity.Log.i(TAG, "Reconnect count down: "+String.valueOf(millisUntilFinished/2000));
                                MainActivity.Log.i(TAG, "Target MAC: "+connectedAddress+"\nScanned MAC: "+BleDevicesList.getScannedDeviceListString());
                                boolean deviceFindOut = BleDevicesList.matchConnectedDeviceInNewList(connectedAddress);
                                // A connect is attempted only when the state is 0 and the
                                // connected address shows up in the new scan list. Scanning stops
                                // first so the connect does not run alongside a scan.
                                if(BleManager.connectionState==0 && deviceFindOut) {
                                    if (!onDestroyed) {
                                        if (BleDevicesList.scanner.isScanning) {
                                            BleDevicesList.scanner.stop();
                                        }
                                        //--------------------------------------------------------------------------------------------------
                                        MainActivity.Log.i(TAG, "Start connect");
                                        // The connect is posted to the main looper instead of
                                        // being called from the timer callback.
                                        Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                                        connectHandler.post(new Runnable() {
                                            public void run() {
                                                bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                                            }
                                        });
                                        //--------------------------------------------------------------------------------------------------
                                    }
                                }
                                else if(BleManager.connectionState==1 && deviceFindOut)
                                {
                                    MainActivity.Log.i(TAG,"Device has found, waiting for connect to the device.");
                                    if(BleDevicesList.scanner.isScanning)
                                        BleDevicesList.scanner.stop();

                                }

                                if(BleManager.connectionState==2)
                                {
                                    MainActivity.Log.i(TAG,"Device has connected.");
                                    if(BleDevicesList.scanner.isScanning)
                                        BleDevicesList.scanner.stop();
                                }
                                if(!deviceFindOut)
                                {
                                    MainActivity.Log.i(TAG,"Device has not found.");
                                }

                            }

                            public void onFinish() {
                                // The result is reported only if the device is not connected
                                // (state 2) when the window ends. State 0 reports at once; state 1
                                // gets one more 29 s wait.
                                if(!onDestroyed && BleManager.connectionState!=2) {
                                    switch (BleManager.connectionState) {
                                        case 0:
                                            startCountDownFlag = false;

                                            // This stays 0 for any OTAmode other than 1, 2 or 3,
                                            // which reports the update as unsuccessful.
                                            int getUpdateDoneOrNot = 0;

                                            if (OTAmode == 1) {
                                                getUpdateDoneOrNot = OneBinUpdateDone;
                                                MainActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + OneBinUpdateDone);
                                            } else if (OTAmode == 2) {
                                                getUpdateDoneOrNot = UpdateDone;
                                                MainActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + UpdateDone);
                                            }else if (OTAmode == 3) {
                                                getUpdateDoneOrNot = ThreeByteUpdateDone;
                                            }

                                            // A done value of exactly 1 counts as success. Any
                                            // other value takes the failure path.
                                            if (getUpdateDoneOrNot == 1) {
                                                // With pauseUpdating set, the result goes to a
                                                // notification instead of a dialog.
                                                if (!pauseUpdating) {
                                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            getActivity().onBackPressed();
                                                        }
                                                    }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                }else{
                                                    builder.setContentTitle("Update")
                                                            .setContentText(getResources().getText(R.string.update_successfully)+"(Last reconnect failed)")
                                                            .setContentIntent(contentIntent);
                                                    Notification notification = builder.build();
                                                    // This assignment replaces any flags the builder set
                                                    // and leaves only FLAG_AUTO_CANCEL.
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                    // Every result notification uses id 1, so a later
                                                    // one replaces an earlier one.
                                                    manager.notify(1, notification);
                                                }
                                            } else {
                                                if (!pauseUpdating) {
                                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            getActivity().onBackPressed();
                                                        }
                                                    }, R.string.update_unsuccessfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                }else{
                                                    builder.setContentTitle("Update")
                                                            .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                                            .setContentIntent(contentIntent);
                                                    Notification notification = builder.build();
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                    manager.notify(1, notification);
                                                }
                                            }
                                            tvStatusBar.setText(R.string.back_to_scan_page_message);
                                            break;

                                        case 1:
                                            restartCountDownFlag = true;
                                            disconnectedCountDownTimer = 0;
                                            // The interval equals the duration, so only onFinish
                                            // does any work; this acts as a single 29 s delay.
                                            new CountDownTimer(29000, 29000) {

                                                public void onTick(long millisUntilFinished) {
                                                }

                                                public void onFinish() {
                                                    restartCountDownFlag = false;
                                                    startCountDownFlag = false;
                                                    if(!onDestroyed && BleManager.connectionState!=2)
                                                    {

                                                        int getUpdateDoneOrNot = 0;

                                                        // Here every mode other than 1, mode 3 included,
                                                        // reads UpdateDone.
                                                        if(OTAmode==1)
                                                        {
                                                            getUpdateDoneOrNot = OneBinUpdateDone;
                                                            MainActivity.Log.i(TAG,"reset bluetooth, and UpdateDone: "+OneBinUpdateDone);
                                                        }
                                                        else
                                                        {
                                                            getUpdateDoneOrNot = UpdateDone;
                                                            MainActivity.Log.i(TAG,"reset bluetooth, and UpdateDone: "+UpdateDone);
                                                        }

                                                        if(getUpdateDoneOrNot==1) {
                                                            if (!pauseUpdating) {
                                                                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                                    @Override
                                                                    public void onDismiss() {
                                                                        getActivity().onBackPressed();
                                                                    }
                                                                }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                            }else{
                                                                builder.setContentTitle("Update")
                                                                        .setContentText(getResources().getText(R.string.update_successfully)+"(Last reconnect failed)")
                                                                        .setContentIntent(contentIntent);
                                                                Notification notification = builder.build();
                                                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                                manager.notify(1, notification);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if(!pauseUpdating) {
                                                                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                                    @Override
                                                                    public void onDismiss() {
                                                                        getActivity().onBackPressed();
                                                                    }
                                                                }, R.string.update_unsuccessfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                            }else{
                                                                builder.setContentTitle("Update")
                                                                        .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                                                        .setContentIntent(contentIntent);
                                                                Notification notification = builder.build();
                                                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                                manager.notify(1, notification);
                                                            }
                                                        }

                                                        tvStatusBar.setText(R.string.back_to_scan_page_message);
                                                    }

                                                    if (BleDevicesList.scanner.isScanning) {
                                                        BleDevicesList.scanner.stop();
                                                    }

                                                }
                                            }.start();
                                            break;
                                    }

                                    // The scan is stopped after either branch. The state-1 path
                                    // stops it again when its own delay ends.
                                    if (BleDevicesList.scanner.isScanning) {
                                        BleDevicesList.scanner.stop();
                                    }
                                }

                            }
                        };
                        secondScanAndReconnect.start();

                        //////Directly Connect back to the target device///////

                    }
                }

            }
            // This repost runs on every path, including when ServConnFlag is false, so the check
            // repeats about once a second and timerCounter counts roughly seconds.
            hBleSwitchChecker.postDelayed(this, 1000);
        }
    };

    private Handler timerTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Each what == 1 message advances the enabled counters by one. The text shows
                    // whatever disconnectedCountDownTimer holds when the Runnable runs.
                    if (startCountDownFlag) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
                                // restartCountDownFlag is set only while the second 29 s wait for
                                // a pending connect runs, which picks the "Device found" wording.
                                if (restartCountDownFlag) {
                                    message = "Device found, waiting for connect to device ..." +
                                            "(" + String.valueOf(disconnectedCountDownTimer) + "s)\n";
                                } else {
                                    message = "Disconnected\nScanning device ..." +
                                            "(" + String.valueOf(disconnectedCountDownTimer) + "s)\n";
                                }
                                tvStatusBar.setText(message);
                            }
                        });
                        disconnectedCountDownTimer += 1;
                    }

                    // progressCdFlag starts true, so progressCdCounter counts from the first
                    // message unless the flag is cleared.
                    if (progressCdFlag) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cdProgress.setText(String.valueOf(progressCdCounter));
                            }
                        });
                        progressCdCounter += 1;
                    }

                    break;
            }
        }
    };
}

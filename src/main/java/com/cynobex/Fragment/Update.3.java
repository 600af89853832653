package com.cynobex.Fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.CallBack;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import com.cynobex.Uuid;
import com.cynobex.UuidManager;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Firmware update screen for one BLE device. OTAmode selects the flow: 1 and 2 go through the OTA
 * command characteristic, 3 through the service returned by UuidManager. Mode 2 needs a second
 * file.
 */
public class Update extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private static final String TAG = Update.class.getSimpleName();

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static Update newInstance(String param1, String param2) {
        Update fragment = new Update();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", param1);
        args.putString("DEVICE_ADDRESS", param2);
        fragment.setArguments(args);
        return fragment;
    }

    private String deviceName;
    private String deviceAddress;

    private BleService bleService;

    /**
     * Both are 16-bit values placed in the Bluetooth base UUID. The abort alert and the mode 1/2
     * start both look up the command characteristic through this pair.
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

    private int FILE_CHECK_RESULT;

    private boolean isServiceDiscover;
    private boolean progressCdFlag;
    private boolean hasStatus;
    private byte[] OTAstatus;
    /**
     * Compared by content with Arrays.equals. In mode 2, a status equal to this opens the
     * confirmation dialog instead of writing straight away.
     */
    private static final byte[] STATUS_0 = {0x01, 0x00};
    /**
     * These are static, so they outlive this fragment. onResume sets them back to 0 once the
     * success dialog is shown, so the next instance does not show it again.
     */
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static boolean fileChoosing = false;

    private int resetBTtrigger;

    private View viewMainView;
    private ImageView imgConnect;

    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;
    private Button btnCancel;

    public static TextView tvStatusBar;
    private TextView tvError;
    private TextView tvService;
    private TextView tvResp;
    private TextView tvWrite;
    private TextView tvPercent;
    private TextView cdProgress;
    private ProgressBar pgbProgress;
    private ProgressBar pgbLoading;

    private File file;
    private File file2;

    private byte[] filedata;
    private byte[] filedata2;
    private PowerManager.WakeLock wl;
    private NotificationManager manager;
    private boolean pauseUpdating;
    FileWriter flw;

    private String CodeType;

    public static int OTAmode = 0;
    public static procedureStatus proStatus;

    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean enteredSetting;

    private static String checkDeviceAddress = "";
    private static int transmittingStatus = -1;

    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic writeCodeChar;

    private byte[] currentAddress;

    private Timer timer;
    private TimerTask timerTask;
    private Handler timerTaskHandler;
    private boolean SentZNZZOnFLOW2;


    private List<String> procedureFlowString;
    private boolean CHKPT4_F1_START_BUTTON;
    private boolean CHKPT4_F2_START_BUTTON;



    Handler hBleSwitchChecker;
    Runnable rBleSwitchChecker;

    /**
     * Call only after the OTA service and its command characteristic have been discovered, because
     * both are used directly.
     */
    private void vSendAbortAlert(){
        BluetoothGattService srv = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        BluetoothGattCharacteristic ch = srv.getCharacteristic(UUID_OTA_CMD);
        // The write type stays set on this characteristic object. The mode 1/2 start sets
        // WRITE_TYPE_DEFAULT again before its own write.
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(ch);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainActivity.Log.i(TAG, "[[[[onCreate()]]]]");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        try {
            // If this fails, the error is only printed and flw stays null.
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            deviceAddress = getArguments().getString("DEVICE_ADDRESS");

            checkDeviceAddress = deviceAddress;
        }


        // Keep the device awake while updating

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Held from here so the screen does not sleep during a transfer.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        MainActivity.intoUpdate = true;

        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);

        // Runs on the Timer thread, so it only posts what=1 and leaves the work to
        // timerTaskHandler's thread.
        timerTask = new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                timerTaskHandler.sendMessage(message);
            }
        };

        if (BleDevicesScanner.isScanning) {
            BleDevicesList.scanner.stop();
        }

        timer = new Timer();
        // The first tick is immediate, then one every 1000 ms.
        timer.schedule(timerTask, 0, 1000);


        initialVariables();


        initialNotification();

        // This is the first checkpoint. Start reads procedureFlowString.get(3), so at least four
        // entries must exist by then.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        imgConnect = (ImageView) view.findViewById(R.id.connect);
        btnChooseFile = (Button) view.findViewById(R.id.choosefile);
        btnChooseFile2 = (Button) view.findViewById(R.id.choosefile2);
        btnStartUpdate = (Button) view.findViewById(R.id.startupdate);
        tvError = (TextView) view.findViewById(R.id.error);
        tvService = (TextView) view.findViewById(R.id.serviceid);
        tvResp = (TextView) view.findViewById(R.id.respcharid);
        tvWrite = (TextView) view.findViewById(R.id.writecodeid);
        pgbProgress = (ProgressBar) view.findViewById(R.id.progress);
        tvStatusBar = (TextView) view.findViewById(R.id.status_bar);
        pgbLoading = (ProgressBar) view.findViewById(R.id.progressbar);
        viewMainView = view.findViewById(R.id.mainview);
        btnCancel = (Button) view.findViewById(R.id.cancel);
        tvPercent = (TextView) view.findViewById(R.id.percent);
        cdProgress = (TextView) view.findViewById(R.id.progressbar_cd);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity.Log.i(TAG, "onActivityCreated");

        // The preference is stored as an int and widened to long here.
        long flow1SettingModified = MainActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);

        MainActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        btnChooseFile2.setVisibility(View.INVISIBLE);

        MainActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        MainActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);

        // There are three cases. If settings were changed but the user did not just come back from
        // them, the screen is restored. If the user just came back from settings, check3byteUUID
        // is posted to the main looper and the flag is cleared. Otherwise the main view stays
        // hidden, and onResume shows it after service discovery.
        if ((flow1SettingModified != 0) && (enteredSetting != true)) {
            recoverScreen();
        } else if (enteredSetting == true) {
            Handler inEnterSetting = new Handler(getActivity().getBaseContext().getMainLooper());
            inEnterSetting.post(new Runnable() {
                @Override
                public void run() {
                    check3byteUUID();
                }
            });
            enteredSetting = false;

        } else {
            viewMainView.setVisibility(View.INVISIBLE);

        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cmdChar is assigned only when Start is pressed in mode 1 or 2, so abort is sent
                // only after that. In other cases Cancel just leaves the screen.
                if ((OTAmode == 1) || (OTAmode == 2)) {
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FileChooser.class);
                ArrayList<String> extensions = new ArrayList<String>();
                // Both spellings are listed so that upper- and lower-case extensions both pass the
                // filter.
                extensions.add(".bin");
                extensions.add(".BIN");
                intent.putStringArrayListExtra("filterFileExtension", extensions);
                startActivityForResult(intent, 0);

            }
        });

        btnChooseFile.setEnabled(false);

        btnStartUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // This only sets a message and does not return. The condition below repeats the
                // file checks.
                if (file == null || (file2 == null && OTAmode == 2)) {
                    tvStatusBar.setText("Please select a file");
                }

                // && binds tighter than ||. Modes 1 and 3 need file and filedata. Mode 2 needs
                // both files and both data arrays.
                if (file != null && filedata != null && (OTAmode == 1 || OTAmode == 3) ||
                        OTAmode == 2 && file2 != null && filedata2 != null && file != null && filedata != null) {


                    //Wire Flags for File1 & File2 when Update button was clicked.
                    if ((OTAmode == 1) || (OTAmode == 3)) {
                        file1HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                    }


                    if (OTAmode == 2) {
                        file1HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                        file2HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file2Selected flag: " + file2HasBeenSelected + ".");
                    }




                    if (OTAmode == 3) {
                        // UI should be disabled when entered

                        btnChooseFile.setEnabled(false);
                        btnChooseFile2.setEnabled(false);

                        MainActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
                        UuidManager uuid_man_tmp = new UuidManager(getActivity());
                        Uuid t_uuid_tmp = uuid_man_tmp.get();
                        BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(t_uuid_tmp.getUUID_UPDATE_CODE_SERVICE());
                        writeCodeChar = updateService.getCharacteristic(t_uuid_tmp.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                        // CodeType picks the start request format. 00000000 and 00000001 use the
                        // 3-byte command. 00000100 and 00000101 build the 7-byte command from the
                        // image header: byte 0, size bytes 1 and 2, then byte 3. Any other value
                        // leaves writeCodeChar's value as it was.
                        if (CodeType.equals("00000000") || CodeType.equals("00000001"))
                        {
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                        } else if (CodeType.equals("00000100") || CodeType.equals("00000101"))
                        {
                            byte[] codeSize = {filedata[1], filedata[2]};
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], codeSize, filedata[3]));
                        }

                        writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        final BluetoothGattCharacteristic respChar = updateService.getCharacteristic(t_uuid_tmp.getUUID_RESP_INDICATION_CHARACTERISTIC());
                        // The write is issued from the descriptor callback, so it comes after the
                        // indication subscription. Android GATT runs one operation at a time.
                        bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                            @Override
                            public void callBack(BluetoothGattDescriptor desc, int status) {
                                proStatus = procedureStatus.DataTransferring;
                                bleService.getBleManager().writeCharacteristic(writeCodeChar);
                            }
                        });
                        tvStatusBar.setText(R.string.master2slave);
                        btnStartUpdate.setEnabled(false);
                        tvPercent.setVisibility(View.VISIBLE);
                    } else if (OTAmode == 1 || OTAmode == 2) {

                        if (hasStatus != true) {
                            MainActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW1");
                        } else {
                            MainActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW2");
                        }

                        final BluetoothGattService OTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                        cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                        // Default means write with response, unlike the no-response abort alert.
                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        cmdChar.setValue(Utils.Request_Customer_Version());

                        final StringBuilder stringBuilderCmd;

                        // Capacity is the request length. The dump reads as "XX XX " with two hex
                        // digits per byte.
                        stringBuilderCmd = new StringBuilder(cmdChar.getValue().length);

                        if (cmdChar != null) {
                            for (byte byteChar : cmdChar.getValue()) {

                                stringBuilderCmd.append(String.format("%02X ", byteChar));

                            }
                        }

                        MainActivity.Log.i(TAG, "cmdChar: " + stringBuilderCmd.toString());

                        // In mode 2, a status of 01 00, or SentZNZZOnFLOW2 being set, asks for
                        // confirmation first. The flag is cleared so it triggers only once.
                        if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2)) {
                            reCheck();
                            CHKPT4_F2_START_BUTTON = true;
                            taggingPoints(procedureFlowString.get(3));
                            SentZNZZOnFLOW2 = false;

                        } else if (OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0)) {
                            btnChooseFile2.setEnabled(false);
                        } else {

                            CHKPT4_F1_START_BUTTON = true;
                            taggingPoints(procedureFlowString.get(3));

                            // UI should be disabled when entered
                            btnChooseFile.setEnabled(false);
                            btnCancel.setVisibility(View.INVISIBLE);

                            transmittingStatus = 0x00;
                            // proStatus is set before the write so the response is handled as the
                            // customer version check.
                            proStatus = procedureStatus.CusVerChk;
                            bleService.getBleManager().writeCharacteristic(cmdChar);

                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            // The percentage is truncated. For example, 1 of 200 shows 0% and 3 of
                            // 200 shows 1%.
                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                            // This holds three address bytes and starts as all zeros for each new
                            // transfer.
                            currentAddress = new byte[3];
                            tvStatusBar.setText(R.string.master2slave);
                            btnStartUpdate.setEnabled(false);
                            tvPercent.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });


    }

    private void reCheck() {

        final EnableUpdateDialog enableUpdateDialog = EnableUpdateDialog.newInstance(Update.this);
        enableUpdateDialog.show(getActivity().getFragmentManager(), EnableUpdateDialog.TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.Log.i(TAG, "[[[[onResume()]]]]");

        MainActivity.Log.i(TAG, "fileChoosing: " + String.valueOf(fileChoosing));
        MainActivity.Log.i(TAG, "pauseUpdating: " + String.valueOf(pauseUpdating));

        // This branch covers returning from the background, but not coming back from the file
        // chooser.
        if ((pauseUpdating == true) && (fileChoosing != true)) {
            pauseUpdating = false;
            manager.cancelAll();
            // The success dialog is shown only on resume, so it appears only while this screen is
            // visible. The flag is reset afterwards so it shows once.
            if ((OTAmode == 1) && (OneBinUpdateDone == 1)) {
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                        getActivity().onBackPressed();
                    }
                }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                OneBinUpdateDone = 0;

            } else if (OTAmode == 2 && UpdateDone == 1) {
                //dialog will be shown only when user is on this page.

                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                        getActivity().onBackPressed();
                    }
                }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                UpdateDone = 0;
            }

            MainActivity.Log.i(TAG, "resetBTtrigger: " + String.valueOf(resetBTtrigger));

            // Values 1 and 2 differ only in the message. Both disable the adapter when the dialog
            // is dismissed, and other values show nothing.
            if (resetBTtrigger != 0) {
                switch (resetBTtrigger) {
                    case 1:
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.scan_timeout_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                        break;

                    case 2:
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.scan_timeout_unsucc_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        break;

                }
            }

        } else {
            pauseUpdating = false;
            // Start is enabled first and disabled again below if any file check fails. In mode 2
            // it therefore stays disabled if either file fails.
            btnStartUpdate.setEnabled(true);

            // The main view is shown only after service discovery, and not once the update is
            // done.
            if (UpdateDone != 1 && isServiceDiscover) {
                pgbLoading.setVisibility(View.INVISIBLE);
                cdProgress.setVisibility(View.INVISIBLE);
                progressCdFlag = false;
                viewMainView.setVisibility(View.VISIBLE);
                if (OTAmode == 3) {
                    check3byteUUID();
                }
                if (OTAmode == 1 || OTAmode == 3) {
                    checkFile(file, filedata);

                    // FILE_CHECK_RESULT is set by checkFile. Any non-zero value counts as a
                    // failure.
                    if (FILE_CHECK_RESULT != 0) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile.setBackgroundResource(R.drawable.border);
                    }

                } else if (OTAmode == 2) {
                    checkFile(file2, filedata2);

                    if (FILE_CHECK_RESULT != 0) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile.setBackgroundResource(R.drawable.border);
                    }

                    checkFile(file, filedata);

                    if (FILE_CHECK_RESULT != 0) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile2.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile2.setBackgroundResource(R.drawable.border);
                    }
                }
            }
        }
    }
}

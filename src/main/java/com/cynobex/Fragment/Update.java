package com.cynobex.Fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleActionsReceiver;
import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.Ble.BleManager;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.CCallBack;
import com.cynobex.CallBack;
import com.cynobex.Dialog.ChooseOTAModeDialog;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;
import com.cynobex.FileChooser.FileChooser2;
import com.cynobex.Log.BleLogMonitor;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import com.cynobex.Uuid;
import com.cynobex.UuidManager;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fragment that runs the update screen: it listens for BLE events, binds to BleService and
 * receives EnableUpdateDialog clicks. The public static fields outlive any one instance, so
 * onDestroy resets some of them for the next one.
 *
 * Drives the firmware update over GATT. Commands and their responses use UUID_OTA_CMD, and image
 * packets use UUID_OTA_DATA, both under UUID_OTA. proStatus holds which response is expected next.
 *
 * The OTA service leads to flow 1 when it has no status characteristic and to flow 2 when it has
 * one; the 3-byte service path goes through check3byteUUID. OTAmode holds the flow: 1 and 3 use
 * a single binary chosen with btnChooseFile, 2 uses two, a Lib.bin then an App.bin. Mode 3 takes
 * its UUIDs from UuidManager. Flow 1 is tracked by checkpoints 1-11 and flow 2 by checkpoints
 * 1-14.
 */
public class Update extends Fragment implements BleServiceListener,
        ServiceConnection,
        EnableUpdateDialog.onClickListener {

    /**
     * Compared with byte 3 of a notification on the data characteristic; a match shows an error
     * text and ends handling of that notification. It has the same value as
     * TERMINATE_PROCEDURE_UNSUCCESSFULLY, but that constant is only checked on command
     * characteristic responses, so the two never meet in one switch.
     */
    private static final byte UNKNOWN_DATA_FORMAT = 0x3;

    private View viewMainView;
    private TextView tvResp;
    private TextView tvWrite;
    private TextView tvService;
    private TextView tvPercent;
    /**
     * Static so that the static updateStatusBar and the timer handlers can write to it. Each
     * onCreateView assigns it again, so it refers to the view of the most recently created
     * instance of this fragment.
     */
    public static TextView tvStatusBar;
    private TextView tvError;
    private TextView cdProgress;
    private ImageView imgConnect;
    private MenuItem miLogRecordingOpen;
    private MenuItem miLogRecordingClose;
    /**
     * Request codes that onActivityResult uses to tell the two choosers apart: FILE_CHOOSER always
     * fills file and filedata, FILE_CHOOSER2 always fills file2 and filedata2.
     */
    private static final int FILE_CHOOSER = 0;
    private static final int FILE_CHOOSER2 = 1;
    /**
     * Values held by OTAmode. FLOW_UNKNOWN stays until service discovery picks a flow, and
     * initialVariables puts it back for each new instance because the field is static.
     */
    public static final int FLOW_UNKNOWN = 0;
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;
    /**
     * Outcomes of checkFile, kept in FILE_CHECK_RESULT. Any value other than
     * FILE_ERROR_FILE_IS_VALID makes the callers disable the start button and paint the chooser
     * button that picked the file red.
     */
    private final int FILE_ERROR_FILE_IS_VALID = 0;
    private final int FILE_ERROR_FILE_INCORRECT = 1;
    private final int FILE_ERROR_NO_HEADER = 2;

    /**
     * File offset where each block's image bytes begin, set by checkFile to the block's start
     * address plus the header size. The procedure start success handler loads head from the entry
     * for currentBlock.
     */
    private int[] startHead;
    /**
     * Three-byte start address of each block, in header order. The first packet of a block is sent
     * to this address and each later packet adds 16 to the previous address.
     */
    private List<byte[]> startAddress;
    /**
     * Packets still to send for each block, a packet being 16 bytes. Every data write decrements
     * the entry for currentBlock, and once it reaches 0 the next data notification sends
     * Update_Procedure_Finish instead of more data.
     */
    private int[] updateCount;
    /**
     * Block count read from bytes 16 to 19 of a flow 1 or 2 file. The last block is finished when
     * currentBlock, counted up on each finish success, equals it.
     */
    private long blockSize;
    /**
     * Read index into filedata. Each packet copies 16 bytes from here and moves it on by 16. In
     * mode 3 it starts at 4, just past the image header, and the end request is sent once it
     * equals the file length.
     */
    private int head;
    /**
     * Single 16-byte payload buffer, refilled before every data write; checkFile allocates it, so
     * a transfer cannot start before a file has been checked.
     */
    private byte[] updateData;
    /**
     * Address of the packet most recently sent in flows 1 and 2. Normal-mode data responses are
     * matched against it, and the next packet's address is this value plus 16.
     */
    private byte[] currentAddress;
    private String deviceName;
    private String deviceAddress;
    /**
     * Index of the block being transferred; checkFile resets it to 0 and each
     * Update_Procedure_Finish success moves it on by one.
     */
    private int currentBlock;
    /**
     * Set to 1 or 2 when a reconnect attempt times out while the screen is paused, for an update
     * that finished or did not finish; onResume then shows the matching reset dialog, and
     * onConnected clears it.
     */
    private int resetBTtrigger = 0;
    /**
     * Public static completion markers that other classes can read or reset; they start at 0.
     *
     * These are static, so they outlive this fragment. onResume sets them back to 0 once the
     * success dialog is shown, so the next instance does not show it again. initialVariables
     * resets them along with the instance state, and the timeout paths below read them.
     */
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    /**
     * While true, onResume takes its normal branch even after a pause, so coming back from a file
     * chooser does not run the paused-resume handling or clear notifications.
     */
    public static boolean fileChoosing = false;
    public static boolean lockBackPressed = false;
    /**
     * Set at the end of onDestroy. Timers, posted runnables and callbacks that can outlive the
     * screen test it before connecting, writing or showing dialogs.
     */
    private boolean onDestroyed = false;
    /**
     * Gate for autoUpdateThread, which polls it every 50 ms before calling autoUpdate. Disconnects
     * and Bluetooth shutdown reset it to false; in this class it turns true only where a needed
     * OTA descriptor is missing, so the wait can end.
     */
    public static boolean indicateEnabled = false;
    /**
     * Paces the high speed writes: each send waits while it is true and sets it to true once its
     * write is accepted. Within this class it is only ever set to true.
     */
    public static boolean onCharacteristicWriteLock = false;
    public static boolean RecoverGatt = false;
    /**
     * True once checkOTAstatus finds the status characteristic. checkOTAcmd then takes the flow 2
     * branch, and the start button logs flow 2.
     */
    private boolean hasStatus = false;
    /**
     * onConnected arms the 10 s service discovery watchdog and tags checkpoint 1 only while this
     * is true, then clears it, so reconnects during an update skip both.
     */
    private boolean isFirstConnect = true;
    /**
     * Keeps onConnected from creating a second discovery watchdog while one is still counting; the
     * watchdog clears it when it finishes.
     */
    private boolean serviceDiscoverCountDownFlag = false;
    /**
     * Watchdog that reports a discovery timeout if services are not found within 10 s of the first
     * connect; onServiceDiscovered cancels it and sets it to null.
     */
    public CountDownTimer discoverServiceCountDown;
    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;
    /**
     * Set by onEnableUpdate once the user confirms a flow 2 update. While it is false,
     * autoUpdateThread clears the status bar and re-enables both file buttons once indications are
     * up; FirAction and ThreeByteAction clear it when they report success.
     */
    private boolean startUpdatingFlag = false;
    // 0: normal, 1: one bin, 3: 3-byte OTA
    public static int OTAmode = FLOW_UNKNOWN;
    /**
     * True between onPause and the next onResume. While true, results are posted as notifications
     * instead of dialogs, and transfer progress is mirrored into notification 1.
     */
    private boolean pauseUpdating = false;
    /**
     * Adapter state seen on the previous tick of rBleSwitchChecker, so the switched-off handling
     * and the switched-on handling each run once per change instead of every second.
     */
    private boolean bleSwitchStatus = true;
    /**
     * Makes checkOTAcmd append the checkpoint names only once per instance; a second append would
     * leave duplicates after the first set, though the indexes used stay within the first set.
     */
    private boolean pFSsetted = false;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;
    private Button btnCancel;
    /**
     * Packet counters for mode 3, both reset to 1 by checkFile and raised together whenever a data
     * response matches. counter_3Bytes is rendered with threeByteBinSize hex digits,
     * counter_7Bytes with 8.
     */
    private int counter_3Bytes;
    private int counter_7Bytes;
    /**
     * In flows 1 and 3 this is the only binary; in flow 2 it is the Lib binary picked with
     * btnChooseFile2, and autoUpdate replaces it with file2 when resuming at STATUS_2. filedata
     * holds its bytes as returned by read.
     */
    private File file;
    private byte[] filedata;
    /**
     * App binary in flow 2, picked with btnChooseFile through FileChooser2; filedata2 holds its
     * bytes.
     */
    private File file2;
    private byte[] filedata2;
    /**
     * Notification parts built by initialNotification. Every result or progress notice uses id 1,
     * so each replaces the previous one, and onResume and onDestroy cancel them all.
     */
    private NotificationManager manager;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private Bitmap largeIcon;
    /**
     * System.nanoTime readings around the transfer. The start is taken only when block 0 begins,
     * so a multi-block file is timed as a whole up to Update_Procedure_End success.
     */
    long UpdatingStartTime;
    long UpdatingEndTime;
    private NotificationCompat.Builder builder;
    /**
     * Screen-dim wake lock taken in onCreate and released in onDestroy, so the screen does not go
     * to sleep during a long transfer.
     */
    private PowerManager.WakeLock wl;

    /**
     * Each UUID embeds a 16-bit value in the Bluetooth base UUID; here 0xfeba goes with the 0xfa10
     * to 0xfa12 characteristics below. The abort alert and the mode 1/2 start both look up the
     * command characteristic through UUID_OTA and UUID_OTA_CMD.
     */
    private static final UUID UUID_OTA = UUID
            .fromString("0000feba-0000-1000-8000-00805f9b34fb");
    /**
     * Image packets are written to this characteristic. checkOTAdata also reads its user
     * description descriptor to confirm the service layout before any flow is chosen.
     */
    private static final UUID UUID_OTA_DATA = UUID
            .fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID
            .fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    /**
     * Only its presence matters for the flow: checkOTAstatus picks flow 2 when the OTA service has
     * it and stores its value in OTAstatus.
     */
    private static final UUID UUID_OTA_STATUS = UUID
            .fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic User Description descriptor of the Bluetooth standard, read from the data and
     * command characteristics and compared with OTA_DATA and OTA_CMD.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID
            .fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Second update service. When it is listed alongside UUID_OTA, the value read from
     * UUID_3BYTE_USER_APP_OTA decides whether the user is offered a choice of flows.
     */
    private static final UUID UUID_3BYTE = UUID
            .fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_RESP = UUID
            .fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_WRITE = UUID
            .fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID
            .fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    /**
     * Expected descriptor values; each is compared whole with Arrays.equals, so the read value
     * must match in length and in every byte.
     */
    private static final byte[] OTA_DATA = {79, 84, 65, 95, 68, 65, 84, 65};
    private static final byte[] OTA_CMD = {79, 84, 65, 95, 67, 77, 68};
    /**
     * Value of the selector characteristic that makes onServiceDiscovered show the mode choice
     * when both services exist; any other value sends the device straight to check3byteUUID.
     */
    private static final byte[] USER_APP_OTA = {85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65};
    /**
     * Eight-byte marker that must sit right after the block table in a flow 1 or 2 file; checkFile
     * sets FILE_ERROR_NO_HEADER when it is not found there.
     */
    private static final byte[] HEAD_END = {72, 69, 65, 68, 95, 69, 78, 68};
    private static final byte[] OTA_STATUS = {79, 84, 65, 95, 83, 84, 65, 84, 85, 83};
    /**
     * STATUS_1 goes with the Lib stage and STATUS_2 with the App stage: the notification title
     * gets - Lib or - App, and the checkpoints tagged differ, 3, 9 and 10 against 11, 12 and 13.
     */
    private static final byte[] STATUS_1 = {2, 0};
    private static final byte[] STATUS_2 = {2, 1};

    // CMD
    private static final byte OTAResetIntervalPreByte = 0X9;
    /**
     * Mode 3 file name prefixes, taken before the first underscore and lower-cased. The command
     * format strings are the eight binary digits of the file's first byte, and they pick the
     * 3-byte or 7-byte frames.
     */
    private static final String OS_HEAD = "os";
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
    /**
     * Flows 1 and 2 accept only files whose name, before the first underscore and lower-cased,
     * equals this prefix.
     */
    private static final String OTA_HEAD = "ota";
    private static final String AP_HEAD = "app";
    private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
    /**
     * Byte 2 values of command responses for the OTA loop and high speed requests. With
     * UNDEFINED_OP_CODE they choose the fallback step; with OTALoop_Support the loop one records
     * support.
     */
    private static final byte OTALoopRespPreByte = 0XB;
    private static final byte highSpeedRespPreByte = 0XC;

    /**
     * Two-byte status values; STATUS_0, STATUS_1 and STATUS_2 all differ, so a full two-byte
     * compare tells them apart, while STATUS_1 and STATUS_2 share the first byte 2.
     *
     * Compared by content with Arrays.equals against OTAstatus or a reported status, never by
     * reference. In mode 2, a status equal to STATUS_0 opens the confirmation dialog instead of
     * writing straight away.
     */
    private static final byte[] STATUS_0 = {0x1, 0};
    /**
     * Status codes read from byte 3 of a command response after the length check passes. A byte 3
     * not listed goes to the default branch, which matches whole four-byte response headers
     * instead.
     */
    private static final byte UNDEFINED_OP_CODE = 0x2;
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 0x3;
    private static final byte PROCEDURE_NOT_COMPLETE = 0x5;
    private static final byte OTALoop_Support = 0x6;
    private static final byte NO_VERSION_VALUE_FOUND = 0x4;

    /**
     * Response onDataAvailable expects next. Version, loop, high speed and end responses are acted
     * on only in the matching state, and a mismatch goes to detectedWrongProcedure;
     * getTransmittingStatus turns it into status bar text.
     */
    public static procedureStatus proStatus;
    public static byte[] byteMatchToLock = new byte[3];

    /**
     * ***** BLE background info *******
     */
    private String CodeType;
    /**
     * Stage reported by the status characteristic in flow 2. It starts as STATUS_0 and
     * checkOTAstatus replaces it with the read value, which then decides which file autoUpdate
     * sends and which checkpoints are tagged.
     */
    private byte[] OTAstatus = STATUS_0;
    /**
     * Checkpoint names, the name for checkpoint n at index n - 1. onCreate adds only the first, so
     * every get from index 1 up needs initialProcedureTagFlow1 or initialProcedureTagFlow2 to have
     * run first.
     */
    private List<String> procedureFlowString = new ArrayList<>();
    /**
     * Checkpoints in the order they were reached, keyed from 1 by procedureFlowStartNum; the print
     * methods walk keys 1 to size, and the checkpoint resets clear it.
     */
    private Map<Integer, String> procedureFlow = new HashMap<>();
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds Bluetooth has been off, counted by rBleSwitchChecker for its status text and its 30
     * s re-enable, and set back to 0 when the adapter comes back on.
     */
    private int timerCounter = 0;
    /**
     * Receives what 1 once a second from timerTask and advances the two on-screen counters: the
     * reconnect wait and the loading counter. View updates are wrapped in runOnUiThread.
     */
    private Handler timerTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Shown only while a reconnect is pending; the text changes to the
                    // device-found message once restartCountDownFlag is set.
                    if (startCountDownFlag) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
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
                        // Counts whole seconds of the current wait; each reconnect path sets it
                        // back to 0 when a new wait begins.
                        disconnectedCountDownTimer += 1;
                    }

                    // progressCdFlag turns false once the loading view is hidden, which stops this
                    // counter.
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
    /**
     * Passes BLE broadcasts to this fragment's BleServiceListener methods; it is registered in
     * onStart and in recoverScreen.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    // service
    private BluetoothGattCharacteristic cmdChar, dataChar;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Almost every GATT step goes
     * through its BleManager, which is why the discovery thread waits on ServConnFlag before
     * touching it.
     */
    private BleService bleService;
    /**
     * Mode 3 write characteristic found with UuidManager's UUIDs; the start, data and end frames
     * are all written to it without response, and answers arrive as notifications.
     */
    private BluetoothGattCharacteristic writeCodeChar;
    /**
     * When true, onDisconnected closes the GATT and clears it in BleManager, so the next connect
     * builds a new one. It is set when the last block finishes and when a flow 2 update is
     * confirmed.
     */
    private boolean closeGattConnectionFlag = false;
    private static String checkDeviceAddress = "";
    /**
     * Numeric stage, -1 when idle: 0 customer check, 1 product check, 2 firmware check, 3 firmware
     * matched, 4 data, 5 finish sent, 6 end sent, 7 connected, 8 services found.
     */
    private static int transmittingStatus = -1;

    /**
     * Final, so it is fixed per instance and cannot change during an update.
     */
    private final int highSpeedSendTimes = 4;

    /**
     * Loading counter shown while services are being discovered; counting stops when the main view
     * replaces the loading view.
     */
    private boolean progressCdFlag = true;
    private int progressCdCounter = 0;
    /**
     * Set when the Setting page is opened. When this fragment is shown again, onActivityCreated
     * reruns check3byteUUID once and clears it instead of restoring the screen.
     */
    private boolean enteredSetting = false;

    /**
     * Copy of first_disconnect_flag, read in autoUpdate with default 2. Value 0 makes autoUpdate
     * store 1 and probe for OTA loop support; value 1 only re-enables choosing a file.
     */
    private int SentZNZZOnFLOW1 = 0;
    /**
     * Set when a flow 2 device reports STATUS_1 or STATUS_2 while no files are chosen; the next
     * start press then opens the confirmation dialog and clears it.
     */
    private boolean SentZNZZOnFLOW2 = false;
    /**
     * Result of the latest checkFile call. Callers read it straight after each call, because the
     * next call overwrites it.
     */
    private int FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;

    /**
     * Set when start is pressed and cleared when the last block or the mode 3 end succeeds. Still
     * being true after a reconnect means an update was interrupted, and autoUpdate resumes it.
     */
    private boolean file1HasBeenSelected = false;
    private boolean file2HasBeenSelected = false;
    /**
     * Set by the discovery thread when the OTA or the mode 3 service is listed; together they
     * decide which checks run on a device with no flow chosen yet.
     */
    private boolean OTA_EXIST = false;
    private boolean THREE_BYTE_EXIST = false;

    /**
     * startCountDownFlag makes timerTaskHandler show the reconnect wait; restartCountDownFlag
     * switches that text to the device-found message.
     */
    private boolean startCountDownFlag = false;
    private boolean restartCountDownFlag = false;

    /**
     * ***** Progress Bar *******
     */
    private boolean UpdatingAbortFlag = false;
    /**
     * Set in onServiceDiscovered; onResume restores the main view and rechecks files only after
     * discovery has happened.
     */
    private boolean isServiceDiscover = false;
    private ProgressBar pgbProgress;
    private ProgressBar pgbLoading;

    /**
     * Set when an OTA loop response arrives during the first probe, so a later firmware check goes
     * straight to the high speed request instead of asking about the loop again.
     */
    private boolean skipOTALoop = false;
    /**
     * Set in onServiceConnected once bleService is usable; the discovery thread waits on it, and
     * rBleSwitchChecker does nothing until it is true.
     */
    private boolean ServConnFlag = false;

    /**
     * Chosen by the high speed response: when true, each data notification sends a batch of
     * packets; otherwise each normal data response sends exactly one.
     */
    private boolean highSpeedMode = false;
    private boolean isOTALoop = false;
    /**
     * Hex digit count for counter_3Bytes, set by checkFile: 4 when the file minus its 4-byte
     * header is over 4096 bytes, else 2.
     */
    private int threeByteBinSize = 2;
    private Thread tFlowCheckingThread;
    /**
     * Posted to a Handler rather than started, so run executes on that Handler's looper. It sends
     * Request_Update_Start after the device refuses the OTA loop request.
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
    /**
     * Posted one second after flow 1 first connects, while proStatus is FirstOTALoopCheck, to
     * learn whether the device supports the OTA loop.
     */
    private Thread tRequestOTALoop = new Thread(new Runnable() {
        @Override
        public void run() {
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            if (!onDestroyed) {
                BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(Utils.Request_OTA_Loop());
                bleService.getBleManager().writeCharacteristic(cmdChar);
            }
        }
    });
    /**
     * Next key for procedureFlow; the checkpoint resets set it back to 1.
     */
    private int procedureFlowStartNum = 1;
    /**
     * Set by onEnableUpdate. On the first version check failure it is cleared and a signal version
     * check built from the file header is sent instead; a later failure shows the signal error.
     */
    private boolean SIGNAL_OTA_Update = false;

    /**
     * Log of mode 3 packets, one counter and head per line. If opening fails it stays null, and
     * every write and the close sit inside catch blocks for Exception, so logging simply stops.
     */
    FileWriter flw;
    private int disconnectedCountDownTimer = 0;
    /**
     * Started by onServiceConnected on a page with no earlier connection: after 10 s without
     * STATE_CONNECTED it starts a thread that posts the connection timeout.
     */
    private Thread connectionTimeoutCountDown;
    Handler fstConnHandler = new Handler();
    /**
     * what 1 is the connection timeout, whose dismissal leaves the page; what 2 is the discovery
     * timeout, whose dismissal leaves the user where they are.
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
    Handler hBleSwitchChecker = new Handler();
    /**
     * Posted to hAutoUpdateProcess, so run executes on that Handler's looper. It polls
     * indicateEnabled every 50 ms and then, for flows 1 and 2 only, hands over to autoUpdate.
     */
    private Thread autoUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            MainActivity.Log.i(TAG, "indicateEnabled(a): "+indicateEnabled);

            // Start of the logged wait, in milliseconds.
            long checkFlowStartTime = System.currentTimeMillis();
            while (true){
                if(indicateEnabled)
                {break;}
                try {
                    Thread.sleep(50);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Mode 3 is not handled here, because check3byteUUID calls autoUpdate for it directly.
            if(OTAmode==FLOW_OTA_1 || OTAmode==FLOW_OTA_2) {

                MainActivity.Log.i(TAG,"indicateEnabled(b): "+indicateEnabled);

                long checkFlowEndTime = System.currentTimeMillis();
                long total = checkFlowEndTime - checkFlowStartTime;
                MainActivity.Log.i(TAG, "total wait: " + total + " milliseconds");

                MainActivity.Log.i(TAG, "OTAmode: " + OTAmode);
                MainActivity.Log.i(TAG, "startUpdatingFlag: " + startUpdatingFlag);
                // No confirmed update is pending, so the status bar is cleared and both choosers
                // are enabled; the view work is posted to the main looper.
                if (!startUpdatingFlag) {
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
    Handler hAutoUpdateProcess = new Handler();
    /**
     * Runs about once a second, reposting itself at the end for as long as hBleSwitchChecker keeps
     * its callbacks. It watches the adapter, tries to bring it back when it goes off and
     * reconnects once it is on again.
     */
    Runnable rBleSwitchChecker = new Runnable() {
        @Override
        public void run() {

            // Nothing happens until the service is bound, since bleService is used on every branch
            // below.
            if (ServConnFlag) {
                if (!bleService.getBleManager().getAdapter().isEnabled()) {
                    bleService.getBleManager().setState(BluetoothProfile.STATE_DISCONNECTED);
                    tvStatusBar.setText("Bluetooth is shut down by Android.\nSystem try to recover it... ("+String.valueOf(timerCounter)+"s)");

                    //■■■■■■■■enable after 30s waitting■■■■■■■■
                    if(timerCounter>0 && timerCounter%30==0) {
                        // Reached at 30, 60, 90 and so on seconds off, so enabling is requested
                        // again every 30 s for as long as the adapter stays off.
                        MainActivity.Log.i(TAG, "Waiting too long time, enable again.");
                        bleService.getBleManager().getAdapter().enable();
                    }
                    //■■■■■■■■enable after 30s waitting■■■■■■■■

                    if (bleSwitchStatus) {//Just enable bluetooth after bluetooth is shut down.
                        // First tick after the adapter went off: mark recovery, reset
                        // indicateEnabled so autoUpdateThread waits again after reconnect, switch
                        // to the disconnected icon and failure bar, then ask the adapter to
                        // enable.
                        MainActivity.Log.i(TAG, "bluetooth OFF, trying to recover it.");
                        RecoverGatt = true;

                        MainActivity.Log.i(TAG,"set indicateEnabled: "+"false");
                        indicateEnabled = false;

                        imgConnect.setImageResource(R.drawable.connect_cross);
                        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                        bleSwitchStatus = false;
                        //■■■■■■■■enable adapter■■■■■■■■
                        bleService.getBleManager().getAdapter().enable();
                        //■■■■■■■■enable adapter■■■■■■■■
                    }
                    // One more second off; both the status text and the 30 s retry read it.
                    timerCounter += 1;

                } else {
                    if (!bleSwitchStatus) {//Bluetooth has just been turned back on.
                        MainActivity.Log.i(TAG, "bluetooth ON");
                        timerCounter = 0;//reset the timer to 0
                        tvStatusBar.setText("");
                        bleSwitchStatus = true;

                        //////Directly Connect back to the target device///////
                        tvStatusBar.setText(R.string.disconnected);
                        // Same reconnect as after a disconnect: show the wait counter, start
                        // scanning, and compare the scan list with the target every 2 s for 29 s.
                        startCountDownFlag = true;
                        disconnectedCountDownTimer = 0;
                        BleDevicesList.scanner.start();
                        secondScanAndReconnect = new CountDownTimer(29000, 2000) {

                            public void onTick(long millisUntilFinished) {

                                // The target is the address BleManager reports as connected,
                                // looked up in the fresh scan list.
                                String connectedAddress = bleService.getBleManager().getConnectedDeviceAddress();
                                MainActivity.Log.i(TAG, "Reconnect count down: "+String.valueOf(millisUntilFinished/2000));
                                MainActivity.Log.i(TAG, "Target MAC: "+connectedAddress+"\nScanned MAC: "+BleDevicesList.getScannedDeviceListString());
                                boolean deviceFindOut = BleDevicesList.matchConnectedDeviceInNewList(connectedAddress);
                                // Connect only when the link is down and the device has been seen;
                                // scanning stops first, then the connect is posted to the main
                                // looper.
                                if(BleManager.connectionState==BluetoothProfile.STATE_DISCONNECTED && deviceFindOut) {
                                    if (!onDestroyed) {
                                        if (BleDevicesScanner.isScanning) {
                                            BleDevicesList.scanner.stop();
                                        }
                                        //--------------------------------------------------------------------------------------------------
                                        MainActivity.Log.i(TAG, "Start connect");
                                        Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                                        connectHandler.post(new Runnable() {
                                            public void run() {
                                                bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                                            }
                                        });
                                        //--------------------------------------------------------------------------------------------------
                                    }
                                }
                                else if(BleManager.connectionState==BluetoothProfile.STATE_CONNECTING && deviceFindOut)
                                {
                                    MainActivity.Log.i(TAG,"Device has found, waiting for connect to the device.");
                                    if(BleDevicesScanner.isScanning)
                                        BleDevicesList.scanner.stop();

                                }

                                // Once connected there is nothing left to scan for.
                                if(BleManager.connectionState==BluetoothProfile.STATE_CONNECTED)
                                {
                                    MainActivity.Log.i(TAG,"Device has connected.");
                                    if(BleDevicesScanner.isScanning)
                                        BleDevicesList.scanner.stop();
                                }
                                if(!deviceFindOut)
                                {
                                    MainActivity.Log.i(TAG,"Device has not found.");
                                }

                            }

                            // Runs when 29 s pass without a connection. Disconnected means giving
                            // up and reporting the result; still connecting means one more 29 s
                            // wait.
                            public void onFinish() {
                                if(!onDestroyed && BleManager.connectionState!=BluetoothProfile.STATE_CONNECTED) {
                                    switch (BleManager.connectionState) {
                                        case BluetoothProfile.STATE_DISCONNECTED:
                                            startCountDownFlag = false;

                                            // The result comes from the done flag of the current
                                            // mode; with no mode chosen it stays 0 and failure is
                                            // reported.
                                            int getUpdateDoneOrNot = 0;

                                            if (OTAmode == FLOW_OTA_1) {
                                                getUpdateDoneOrNot = OneBinUpdateDone;
                                                MainActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + OneBinUpdateDone);
                                            } else if (OTAmode == FLOW_OTA_2) {
                                                getUpdateDoneOrNot = UpdateDone;
                                                MainActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + UpdateDone);
                                            }else if (OTAmode == FLOW_3BYTE) {
                                                getUpdateDoneOrNot = ThreeByteUpdateDone;
                                            }

                                            // 1 means the image was fully sent before the link was
                                            // lost. A visible screen gets a dialog that leaves the
                                            // page; a paused one gets notification 1 noting that
                                            // the last reconnect failed.
                                            if (getUpdateDoneOrNot == 1) {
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
                                            // Both outcomes end with a hint to go back to the scan
                                            // page.
                                            tvStatusBar.setText(R.string.back_to_scan_page_message);
                                            break;

                                        case BluetoothProfile.STATE_CONNECTING:
                                            // The device was seen but the connection is still
                                            // pending, so it gets 29 s more with the device-found
                                            // text.
                                            restartCountDownFlag = true;
                                            disconnectedCountDownTimer = 0;
                                            new CountDownTimer(29000, 29000) {

                                                public void onTick(long millisUntilFinished) {
                                                }

                                                public void onFinish() {
                                                    restartCountDownFlag = false;
                                                    startCountDownFlag = false;
                                                    // Report only if the link never came up during the
                                                    // extra wait and the screen still exists.
                                                    if(!onDestroyed && BleManager.connectionState!=BluetoothProfile.STATE_CONNECTED)
                                                    {

                                                        int getUpdateDoneOrNot = 0;

                                                        // Mode 1 reads OneBinUpdateDone, mode 3
                                                        // ThreeByteUpdateDone and the others UpdateDone.
                                                        if(OTAmode==FLOW_OTA_1)
                                                        {
                                                            getUpdateDoneOrNot = OneBinUpdateDone;
                                                            MainActivity.Log.i(TAG,"reset bluetooth, and UpdateDone: "+OneBinUpdateDone);
                                                        }
                                                        else if(OTAmode==FLOW_3BYTE)
                                                        {
                                                            getUpdateDoneOrNot = ThreeByteUpdateDone;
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

                                                    // Scanning stops after the extra wait, whatever the
                                                    // outcome.
                                                    if (BleDevicesScanner.isScanning) {
                                                        BleDevicesList.scanner.stop();
                                                    }

                                                }
                                            }.start();
                                            break;
                                    }

                                    // Scanning stops at the end of this attempt whichever case
                                    // ran.
                                    if (BleDevicesScanner.isScanning) {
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
            // Reschedule for the next second; onDestroyRemovingAllThread removes it.
            hBleSwitchChecker.postDelayed(this, 1000);
        }
    };

    /**
     * Flow 1 checkpoints, each set where its stage is reached and paired with a taggingPoints
     * call. initialFlow1CheckPoints clears them after a reported success; CHKPT2 and CHKPT9 also
     * choose which checkpoint onConnected tags on a reconnect.
     */
    private boolean CHKPT1_F1_FIRST_CONNECTED = false;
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

    /**
     * Flow 2 checkpoints, set the same way. CHKPT12 lets checkOTAcmd tag checkpoint 14 after the
     * App stage ends, and initialFlow2CheckPoints clears them all after a reported success.
     */
    private boolean CHKPT1_F2_FIRST_CONNECTED = false;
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

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String TAG = Update.class.getSimpleName();

    public Update() {
        // Required empty public constructor
    }

    /**
     * The argument keys are the same strings as EXTRAS_DEVICE_NAME and EXTRAS_DEVICE_ADDRESS;
     * onCreate reads them back.
     */
    public static Update newInstance(String deviceName, String deviceAddress) {
        Update fragment = new Update();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", deviceName);
        args.putString("DEVICE_ADDRESS", deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tells the device the update is being abandoned. The write asks for no response, so it does
     * not wait for an acknowledgement while the screen is going away.
     */
    private void vSendAbortAlert(){
        BluetoothGattService srv = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        BluetoothGattCharacteristic ch = srv.getCharacteristic(UUID_OTA_CMD);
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
            // Opens the mode 3 packet log; this FileWriter constructor truncates any earlier log
            // of the same name.
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Name and address come from newInstance; deviceAddress is the one every connect and
        // reconnect uses.
        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            deviceAddress = getArguments().getString("DEVICE_ADDRESS");

            checkDeviceAddress = deviceAddress;
        }


        // Keep the device awake while updating

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Screen-dim lock tagged with the class name. acquire is called without a timeout, so only
        // the release in onDestroy ends it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        // Tells MainActivity the update page is active; onDestroy sets it back to false.
        MainActivity.intoUpdate = true;

        // First Bluetooth switch check one second from now; the runnable reschedules itself after
        // that.
        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);

        // Runs on the Timer's own thread, so it only sends a message; timerTaskHandler does the
        // view work.
        timerTask = new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                timerTaskHandler.sendMessage(message);
            }
        };

        // Scanning stops on entry; the reconnect paths start their own scans when needed.
        if (BleDevicesScanner.isScanning) {
            BleDevicesList.scanner.stop();
        }

        timer = new Timer();
        // First run immediately, then every 1000 ms until onDestroyRemovingAllThread cancels the
        // timer.
        timer.schedule(timerTask, 0, 1000);


        // The static flags may still hold values from an earlier instance, so they are reset here
        // before any callback can read them.
        initialVariables();


        // Must come before any result can be reported, since results use the builder and manager
        // it creates.
        initialNotification();

        // Name at index 0; onConnected tags it on the first connect, before the flow and the rest
        // of the names are known.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        imgConnect = view.findViewById(R.id.connect);
        btnChooseFile = view.findViewById(R.id.choosefile);
        btnChooseFile2 = view.findViewById(R.id.choosefile2);
        btnStartUpdate = view.findViewById(R.id.startupdate);
        tvError = view.findViewById(R.id.error);
        tvService = view.findViewById(R.id.serviceid);
        tvResp = view.findViewById(R.id.respcharid);
        tvWrite = view.findViewById(R.id.writecodeid);
        pgbProgress = view.findViewById(R.id.progress);
        tvStatusBar = view.findViewById(R.id.status_bar);
        pgbLoading = view.findViewById(R.id.progressbar);
        viewMainView = view.findViewById(R.id.mainview);
        btnCancel = view.findViewById(R.id.cancel);
        tvPercent = view.findViewById(R.id.percent);
        cdProgress = view.findViewById(R.id.progressbar_cd);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity.Log.i(TAG, "onActivityCreated");

        // onConnected stores 1 under setting_modified, so a nonzero value means a connection was
        // made before this view was built, for example when the page comes back from another
        // screen.
        long flow1SettingModified = MainActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);

        MainActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        btnChooseFile2.setVisibility(View.INVISIBLE);

        MainActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        MainActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);

        // Coming back after a connection rebuilds the disconnected screen and binds again; coming
        // back from Setting reruns the mode 3 check; a fresh start hides the main view until
        // discovery finishes.
        if ((flow1SettingModified != 0) && (enteredSetting != true)) {
            recoverScreen();
        } else if (enteredSetting == true) {
            // Posted so the check runs after this lifecycle call has returned.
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

        // In flows 1 and 2 the device is asked to abort the procedure; otherwise the page is just
        // closed. cmdChar must already be set, which the start press and autoUpdate do.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((OTAmode == FLOW_OTA_1) || (OTAmode == FLOW_OTA_2)) {
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Lets the user choose a .bin or .BIN file, returned to onActivityResult as FILE_CHOOSER.
        // In flow 2 SecAction replaces this listener with one that opens FileChooser2.
        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FileChooser.class);
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".bin");
                extensions.add(".BIN");
                intent.putStringArrayListExtra("filterFileExtension", extensions);
                startActivityForResult(intent, FILE_CHOOSER);

            }
        });

        // Disabled until a flow is known; the flow checks enable it.
        btnChooseFile.setEnabled(false);

        btnStartUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only a hint; whether the update starts is decided by the test below.
                if (file == null || (file2 == null && OTAmode == FLOW_OTA_2)) {
                    tvStatusBar.setText("Please select a file");
                }

                // && binds tighter than ||, so this reads: one file with its data in mode 1 or 3,
                // or both files with their data in mode 2.
                if (file != null && filedata != null && (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) ||
                        OTAmode == FLOW_OTA_2 && file2 != null && filedata2 != null && file != null && filedata != null) {


                    //Wire Flags for File1 & File2 when Update button was clicked.
                    if ((OTAmode == FLOW_OTA_1) || (OTAmode == FLOW_3BYTE)) {
                        // These flags tell autoUpdate, after a reconnect, that files had been
                        // chosen and an update was under way.
                        file1HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                    }


                    if (OTAmode == FLOW_OTA_2) {
                        file1HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                        file2HasBeenSelected = true;
                        MainActivity.Log.i(TAG, "Modify the file2Selected flag: " + file2HasBeenSelected + ".");
                    }




                    // Mode 3 start: notifications on the response characteristic are enabled
                    // first, and the start request is written from that callback, so the first
                    // response can be received.
                    if (OTAmode == FLOW_3BYTE) {
                        // UI should be disabled when entered

                        btnChooseFile.setEnabled(false);
                        btnChooseFile2.setEnabled(false);

                        MainActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
                        UuidManager uuidManager = new UuidManager(getActivity());
                        Uuid uuid = uuidManager.get();
                        BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
                        writeCodeChar = updateService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                        if (CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES))
                        {
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                        } else if (CodeType.equals(OS_COMMAND_FORMAT_7BYTES) || CodeType.equals(AP_COMMAND_FORMAT_7BYTES))
                        {
                            // The 7-byte start request repeats the file's first four header bytes:
                            // byte 0, bytes 1 and 2 as the code size, and byte 3.
                            byte[] codeSize = {filedata[1], filedata[2]};
                            writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], codeSize, filedata[3]));
                        }

                        // Written without response; the device answers through notifications on
                        // the response characteristic, handled in onDataAvailable.
                        writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        final BluetoothGattCharacteristic respChar = updateService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                        bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                            @Override
                            public void callBack(BluetoothGattDescriptor desc, int status) {
                                // Set before the write so status reads and the response handling
                                // see the data stage.
                                proStatus = procedureStatus.DataTransferring;
                                bleService.getBleManager().writeCharacteristic(writeCodeChar);
                            }
                        });
                        tvStatusBar.setText(R.string.master2slave);
                        btnStartUpdate.setEnabled(false);
                        tvPercent.setVisibility(View.VISIBLE);
                    } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {

                        if (hasStatus != true) {
                            MainActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW1");
                        } else {
                            MainActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW2");
                        }

                        // Flows 1 and 2 begin with the customer version request on the command
                        // characteristic, written with response.
                        final BluetoothGattService OTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                        cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        cmdChar.setValue(Utils.Request_Customer_Version());

                        // Builds a hex dump of the pending request for the log, two digits and a
                        // space per byte.
                        final StringBuilder stringBuilderCmd = new StringBuilder(cmdChar.getValue().length);

                        if (cmdChar != null) {
                            for (byte byteChar : cmdChar.getValue()) {

                                stringBuilderCmd.append(String.format("%02X ", byteChar));

                            }
                        }

                        MainActivity.Log.i(TAG, "cmdChar: " + stringBuilderCmd.toString());

                        // Flow 2 at STATUS_0, or mid-update with no files chosen, asks the user to
                        // confirm first; onEnableUpdate then sends Request_Update_Start. The start
                        // checkpoint name is at index 3.
                        if (OTAmode == FLOW_OTA_2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2)) {
                            reCheck();
                            CHKPT4_F2_START_BUTTON = true;
                            taggingPoints(procedureFlowString.get(3));
                            SentZNZZOnFLOW2 = false;

                        } else if (OTAmode == FLOW_OTA_2 && !Arrays.equals(OTAstatus, STATUS_0)) {
                            // Flow 2 mid-update with files chosen: autoUpdate resumes the transfer
                            // after reconnecting, so the press only locks the Lib chooser.
                            btnChooseFile2.setEnabled(false);
                        } else {

                            // Flow 1: tag checkpoint 4, lock the chooser, then send the customer
                            // version request with proStatus at CusVerChk so the reply is
                            // accepted.
                            CHKPT4_F1_START_BUTTON = true;
                            taggingPoints(procedureFlowString.get(3));

                            // UI should be disabled when entered
                            btnChooseFile.setEnabled(false);
                            btnCancel.setVisibility(View.INVISIBLE);

                            transmittingStatus = 0x00;
                            proStatus = procedureStatus.CusVerChk;
                            bleService.getBleManager().writeCharacteristic(cmdChar);

                            // One progress step per command. The percent is progress over max
                            // times 100, truncated: 3 of 64 shows 4%.
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                            // currentAddress is reset before any block has started.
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

    /**
     * Asks the user to confirm the flow 2 update; the answer arrives in onEnableUpdate or
     * onCancel.
     */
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

        // Back from the background rather than from a chooser: clear the notifications and show
        // any success that arrived while paused.
        if ((pauseUpdating == true) && (fileChoosing != true)) {
            pauseUpdating = false;
            manager.cancelAll();
            if ((OTAmode == FLOW_OTA_1) && (OneBinUpdateDone == 1)) {
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {
                        getActivity().onBackPressed();
                    }
                }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                // Cleared so the dialog is shown only once.
                OneBinUpdateDone = 0;

            } else if (OTAmode == FLOW_OTA_2 && UpdateDone == 1) {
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

            // A reconnect timed out while paused, so the dialog is shown now. Dismissing it
            // disables the adapter, and rBleSwitchChecker, once bound, sees it off and enables it
            // again.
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
            // Normal resume: enable start and, after discovery, recheck the chosen files, since
            // one may have just been picked.
            pauseUpdating = false;
            btnStartUpdate.setEnabled(true);

            // After a finished flow 2 update UpdateDone is 1 and the screen is left as it is.
            if (UpdateDone != 1 && isServiceDiscover) {
                pgbLoading.setVisibility(View.INVISIBLE);
                cdProgress.setVisibility(View.INVISIBLE);
                progressCdFlag = false;
                viewMainView.setVisibility(View.VISIBLE);
                if (OTAmode == FLOW_3BYTE) {
                    check3byteUUID();
                }
                // Each result is read straight after its call, since the next checkFile call
                // overwrites FILE_CHECK_RESULT.
                if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) {
                    checkFile(file, filedata);

                    if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile.setBackgroundResource(R.drawable.border);
                    }

                } else if (OTAmode == FLOW_OTA_2) {
                    // In flow 2, file2 (App) belongs to btnChooseFile and file (Lib) to
                    // btnChooseFile2, so each result colours the button that picked it. file is
                    // checked last, leaving its header parsed for the transfer.
                    checkFile(file2, filedata2);

                    if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile.setBackgroundResource(R.drawable.border);
                    }

                    checkFile(file, filedata);

                    if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                        btnStartUpdate.setEnabled(false);
                        btnChooseFile2.setBackgroundColor(Color.RED);
                    } else {
                        btnChooseFile2.setBackgroundResource(R.drawable.border);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In paired HID mode without a connection nothing is registered or bound.
        if (BleDevicesList.CONNECTION_MODE == BleDevicesList.PAIRED_HID_CONNECTION_MODE && !BleDevicesList.pairedHIDModeConnected) {
            // Avoid bindService if user in HID mode without connecting to bleDevice
        } else {
            MainActivity.Log.i(TAG, "[[[[onStart()]]]]");
            MainActivity.Log.i(TAG, "MainActivity.enterOnce: " + MainActivity.enterOnce);
            // Register for BLE broadcasts and bind the service; onServiceConnected carries on from
            // here.
            getActivity().registerReceiver(bleActionsReceiver,
                    BleActionsReceiver.createIntentFilter());
            Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
            getActivity().bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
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
        // FILE_CHOOSER always fills file. In flow 2 that is the Lib chosen with btnChooseFile2; in
        // flows 1 and 3 it is the only file.
        if (requestCode == FILE_CHOOSER && resultCode == Activity.RESULT_OK) {
            String fileSelected = intent.getStringExtra("fileSelected");
            if (OTAmode == FLOW_OTA_2) {
                btnChooseFile2.setText("File Name:" + fileSelected);
            }
            else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) {
                btnChooseFile.setText("File Name:" + fileSelected);
            }
            file = new File(fileSelected);
            // read returns null on failure; the log below and later checks skip null or empty
            // data.
            filedata = read(file);
            if (filedata != null && filedata.length > 0) {
                StringBuilder sb = new StringBuilder(filedata.length);
                for (byte byteChar : filedata)
                    sb.append(String.format("%02X ", byteChar));
                MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " "
                        + sb.toString().substring(0, Math.min(59, sb.length())));
            }
        }
        // FILE_CHOOSER2 comes only from flow 2's btnChooseFile and fills file2, the App binary.
        if (requestCode == FILE_CHOOSER2 && resultCode == Activity.RESULT_OK) {
            String fileSelected = intent.getStringExtra("fileSelected2");
            btnChooseFile.setText("File Name:" + fileSelected);

            file2 = new File(fileSelected);
            filedata2 = read(file2);
            if (filedata2 != null && filedata2.length > 0) {
                StringBuilder sb2 = new StringBuilder(filedata2.length);
                for (byte byteChar : filedata2)
                    sb2.append(String.format("%02X ", byteChar));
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
        try {
            flw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.Log.i(TAG, "BleDevicesList.scanner.isScanning: "
                + BleDevicesScanner.isScanning);
        BleDevicesList.scanner.stop();
        // The done flags are static, so they are cleared here to keep the next instance from
        // reporting this session's result.
        if (UpdateDone == 1) {
            UpdateDone = 0;
        }
        if (OneBinUpdateDone == 1) {
            OneBinUpdateDone = 0;
        }
        // Stops the log monitor's recording flag with the page.
        BleLogMonitor.startRecordingFlag = false;
        super.onDestroy();
        // Stops the handlers, timers and threads so none of them fires into a destroyed fragment.
        onDestroyRemovingAllThread();
        manager.cancelAll();
        // Check Gatt
        MainActivity.intoUpdate = false;
        // Only a normal-mode connection is dropped; paired modes keep their link.
        if (bleService != null) {
            if (bleService.getBleManager().getState() == BluetoothProfile.STATE_CONNECTED &&
                    BleDevicesList.CONNECTION_MODE == BleDevicesList.NORMAL_CONNECTION_MODE) {
                bleService.getBleManager().disconnect();
            }
        }
        getActivity().registerReceiver(bleActionsReceiver,
                BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);
        Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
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
            // Starts recording into a log file named from the current time in yyyy-MM-dd_HHmmss
            // form.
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
                    // logcat -c empties the log buffer so the recording holds only lines from now
                    // on.
                    new ProcessBuilder()
                            .command("logcat", "-c")
                            .redirectErrorStream(true)
                            .start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ble.setStartRecordingFlag(true);
                getActivity().getBaseContext().startService(intent);

                MainActivity.Log.i(TAG, "Start log-recording, version: " + getResources().getText(R.string.dialog_version));

                break;
            // Stops recording: closes the log file and stops the monitor service.
            case R.id.stop_recording:          // stop
                BleDevicesList.logClosed = true;
                MainActivity.Log.setSwitchFlag(false);
                MainActivity.Log.closeFile();

                getActivity().getBaseContext().stopService(intent);
                break;
            case R.id.setting:
                // Lets onActivityCreated rerun the mode 3 check when this page is shown again.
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

        // Setting is removed in flows 1 and 2, leaving it for mode 3 and before a flow is known.
        if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
            menu.removeItem(R.id.setting);
        }

        miLogRecordingOpen = menu.findItem(R.id.logcat_recording);
        miLogRecordingClose = menu.findItem(R.id.stop_recording);

        // Show start or stop recording depending on whether the log service is running.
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
        // Marks that a connection has been made; onActivityCreated and onServiceConnected read
        // this key.
        MainActivity.editor.putInt(getString(R.string.setting_modified), 1);
        MainActivity.editor.commit();

        // Connected again: stop the reconnect counters, clear the reset trigger, cancel the
        // reconnect timers and stop scanning.
        startCountDownFlag = false;
        restartCountDownFlag = false;
        resetBTtrigger = 0;
        onConnectedRemovingThreads();
        BleDevicesList.scanner.stop();
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        // Progress restarts at 0 on every connect; a resumed transfer goes through checkFile,
        // which resets it as well.
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);

        // Stage 7 and ServiceDiscovering until onServiceDiscovered moves on.
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);

        // First connection only: arm the 10 s discovery watchdog and tag checkpoint 1.
        if (isFirstConnect) {
            Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Started from the watchdog's onFinish; the message makes hTimeoutChecker show
                    // the discovery timeout.
                    Message msg = new Message();
                    msg.what = 2;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            if (!serviceDiscoverCountDownFlag) {
                discoverServiceCountDown = new CountDownTimer(10 * 1000, 10 * 1000) {
                    public void onTick(long millisUntilFinished) {
                        serviceDiscoverCountDownFlag = true;
                    }

                    // onServiceDiscovered cancels this timer, so finishing means discovery did not
                    // arrive within 10 s. If the GATT state is disconnected by then, only a log
                    // line is written.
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

            CHKPT1_F1_FIRST_CONNECTED = true;
            CHKPT1_F2_FIRST_CONNECTED = true;
            taggingPoints(procedureFlowString.get(0));

            isFirstConnect = false;
        }


        // Check if is the first time to connect. If it is, set the flag in SP.
        if (MainActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            // first_connect_flag defaults to 4 when missing; only a stored 0 is changed to 1.
            MainActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            MainActivity.editor.commit();
        }

        // Flow 1 reconnects: after the first disconnect this is checkpoint 3, after the end of the
        // binary checkpoint 11.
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

        // Only while the view exists, since everything below touches views.
        if (getView() != null) {
            MainActivity.Log.i(TAG, "set indicateEnabled: false");
            // autoUpdateThread must wait again for indications after the next connect.
            indicateEnabled = false;
            transmittingStatus = -1;
            proStatus = procedureStatus.Normal;
            imgConnect.setImageResource(R.drawable.connect_cross);
            pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

            // For disabled button
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);

            // Read before the GATT may be closed and cleared just below.
            int bondState = bleService.getBleManager().getGatt().getDevice().getBondState();
            // Set when the last block finished or a flow 2 update was confirmed; closing here
            // makes the next connect build a new GATT.
            if (closeGattConnectionFlag) {
                bleService.getBleManager().getGatt().close();
                bleService.getBleManager().setGattNull();
            }
            // Progress between 0 and max means the link dropped mid-transfer; the flag keeps
            // autoUpdate from sending the OTA loop probe on reconnect.
            if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
                UpdatingAbortFlag = true;
                tvStatusBar.setText(getResources().getString(R.string.disconnected)
                        + getResources().getString(R.string.update_unsuccessfully));
            } else {
                tvStatusBar.setText(R.string.disconnected);
                if (OTAmode == FLOW_OTA_2) {
                    // In flow 2 at STATUS_0 or STATUS_1 the disconnect is part of the update, so
                    // the text says it is being prepared.
                    if (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1)) {
                        tvStatusBar.setText("Prepare to Update");
                    }
                }
            }
            // Start showing the reconnect wait from 0 s.
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;


            // An unbonded device or a known connection mode goes straight to scanning, or in HID
            // mode waits for the system to reconnect; a bonded device with unknown mode is watched
            // for 15 s to learn whether it is HID.
            if (bondState == BluetoothDevice.BOND_NONE || BleDevicesList.CONNECTION_MODE != BleDevicesList.UNKNOWN_CONNECTION_MODE) {
                if (BleDevicesList.CONNECTION_MODE == BleDevicesList.NORMAL_CONNECTION_MODE || BleDevicesList.CONNECTION_MODE == BleDevicesList.PAIRED_CONNECTION_MODE) {
                    MainActivity.Log.i(TAG, "Connection mode: " + BleDevicesList.CONNECTION_MODE
                            + ", Start scan.");
                    BleDevicesList.clearReconnDeviceList();
                    BleDevicesList.scanner.start();
                } else if (BleDevicesList.CONNECTION_MODE == BleDevicesList.PAIRED_HID_CONNECTION_MODE) {
                    MainActivity.Log.i(TAG, "Connection mode: " + BleDevicesList.CONNECTION_MODE
                            + ", Wait for auto reconnecting.");
                    return;
                }

                // Builds the 29 s reconnect timer, then starts it.
                firstReConnectionGo();
                firstScanAndReconnect.start();
            } else {
                new CountDownTimer(15 * 1000, 500) { // check HID mode each 0.5s in 15s
                    public void onTick(long millisUntilFinished) {
                        // The HID link came back by itself: record the mode, and no scan is
                        // needed.
                        if (BleDevicesList.pairedHIDModeConnected &&
                                BleDevicesList.CONNECTION_MODE == BleDevicesList.UNKNOWN_CONNECTION_MODE) {
                            BleDevicesList.CONNECTION_MODE = BleDevicesList.PAIRED_HID_CONNECTION_MODE;
                            MainActivity.Log.i(TAG, "The result of first checking connection mode: "
                                    + BleDevicesList.CONNECTION_MODE);
                        }
                    }

                    public void onFinish() {
                        // Still not HID after 15 s, so the device is treated as paired, scanned
                        // for and reconnected.
                        if (!BleDevicesList.pairedHIDModeConnected) {
                            BleDevicesList.CONNECTION_MODE = BleDevicesList.PAIRED_CONNECTION_MODE;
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

    //================================================== Status Updating Semantic (Srv Callback) ==================================================
    @Override
    public void onServiceDiscovered() {
        // Discovery arrived: stop the watchdog and mark services as found.
        MainActivity.Log.i(TAG, "onServiceDiscovered");
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        isServiceDiscover = true;
        transmittingStatus = 8;
        proStatus = procedureStatus.ServiceFound;

        updateStatusBar(getActivity(), R.string.master2slave);
        if (OTAmode == FLOW_UNKNOWN) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                }
            });
        }
        // Posted to hAutoUpdateProcess, so run executes on that Handler's looper. It waits for
        // ServConnFlag, notes which update services exist and starts the matching check.
        tFlowCheckingThread = new Thread(new Runnable() {   //Waits until the service binding is ready.
            @Override
            public void run() {
                int countWaitTime = 0;
                while (!ServConnFlag) {
                    try {
                        MainActivity.Log.i(TAG, "Wait to bind service... (" + countWaitTime + ")");
                        Thread.sleep(50);
                        countWaitTime++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A device may list both services, in which case both flags are set.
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
                if (OTA_EXIST) bleGattOTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                if (THREE_BYTE_EXIST) {
                    bleGatt3ByteService = bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                    SelectorChar = bleGatt3ByteService.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                }

                // No flow chosen yet: OTA only runs the OTA checks, mode 3 only runs
                // check3byteUUID, and both reads the selector characteristic first.
                if (OTAmode == FLOW_UNKNOWN) { //OTA mode not chosen yet
                    MainActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                    // checkOTAdata is posted to the main looper, and autoUpdateThread then waits
                    // for indications before autoUpdate runs.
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
                        hAutoUpdateProcess.post(autoUpdateThread);
                    } else if (!OTA_EXIST && THREE_BYTE_EXIST) {
                        check3byteUUID();
                    } else if (OTA_EXIST && THREE_BYTE_EXIST) {
                        final BluetoothGattService service = bleGattOTAService;
                        // Only the USER_APP_OTA value lets the user choose between OTA and mode 3;
                        // any other value leads to mode 3.
                        bleService.getBleManager().readCharacteristic(SelectorChar, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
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
                } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
                    // A flow was chosen before this reconnect, so the OTA checks run again without
                    // asking.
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
                } else if (OTAmode == FLOW_3BYTE) {
                    check3byteUUID();
                }
            }
        });
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }

    //get descriptor OTA_DATA from server
    private void checkOTAdata(final BluetoothGattService service) {
        // First of the OTA checks. A matching descriptor leads to checkOTAstatus, a mismatch or a
        // missing characteristic to check3byteUUID, and a failed read is repeated.
        BluetoothGattCharacteristic dataChar = service.getCharacteristic(UUID_OTA_DATA);
        if (dataChar != null) {
            BluetoothGattDescriptor descriptor = dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
                bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if( status == BluetoothGatt.GATT_SUCCESS ) {
                            String descriptorLine = "";
                            // Integer.toHexString sign-extends, so a negative byte shows as eight
                            // digits, for example -1 as FFFFFFFF.
                            for (int i = 0; i < descriptor.getValue().length; i++) {
                                descriptorLine += Integer.toHexString(descriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            MainActivity.Log.i(TAG, "OTA DATA Descriptor: " + descriptorLine);
                            if (Arrays.equals(descriptor.getValue(), OTA_DATA)) {
                                checkOTAstatus(service);
                            } else {
                                check3byteUUID();
                            }
                        } else {
                            // The read is repeated until it succeeds, with no retry limit.
                            checkOTAdata(service);//retry read OTA_DATA descriptor
                        }
                    }
                });
            } else {//read descriptor not found
                // Without the descriptor the flow cannot be confirmed; indicateEnabled is set so
                // autoUpdateThread stops waiting, and the user is told.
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
                updateStatusBar(getActivity(), R.string.slave2master);
            }
        } else {
            check3byteUUID();
        }
    }

    //get descriptor OTA_CMD from server
    private void checkOTAcmd(final BluetoothGattService service) {
        // Last OTA check: confirm the command descriptor, then turn on indications so command
        // responses arrive. The local cmdChar hides the field of the same name.
        final BluetoothGattCharacteristic cmdChar = service.getCharacteristic(UUID_OTA_CMD);
        if (cmdChar != null) {
            BluetoothGattDescriptor descriptor = cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
                // Set before the read. When checkOTAstatus found a status characteristic it sets
                // OTAmode to FLOW_OTA_2 right after calling this, so flow 2 wins.
                OTAmode = FLOW_OTA_1;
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
                                boolean indicated;
                                // The loop makes at most 11 indicate calls with 10 sleeps of 50
                                // ms, about 0.5 s. Failure is when the last call failed too.
                                while(!(indicated = bleService.getBleManager().indicateCharacteristic(cmdChar)) && retryCountDown > 0) {
                                    retryCountDown--;
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // If even the last attempt fails, indications stay off and none of
                                // the flow setup below runs.
                                if (!indicated) {
                                    tvStatusBar.setText("Indicate enabling failed.");
                                } else {
                                    // Indications are on, so the device is idle and ready for
                                    // commands.
                                    proStatus = procedureStatus.Normal;
                                    updateStatusBar(getActivity(), R.string.master2slave);
                                    transmittingStatus = -1;
                                    if (!hasStatus) {
                                        MainActivity.Log.i(TAG, "Flow type: OTA_FLOW1");
                                        builder.setContentTitle(getResources().getText(R.string.notification_title));
                                        printFlow1ProcedureResult();
                                        // Checkpoint names are appended once per instance.
                                        if (!pFSsetted) {
                                            initialProcedureTagFlow1();
                                            pFSsetted = true;
                                        }
                                    } else {
                                        MainActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                        // The title suffix shows which binary the current stage
                                        // sends.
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
                                            // The connect before the Lib stage is checkpoint 3,
                                            // before the App stage checkpoint 11, and after the
                                            // App end checkpoint 14.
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
                                    // Shows the OTA UUIDs and the main view; refreshing the menu
                                    // removes Setting for flows 1 and 2.
                                    showOTAuUID();
                                    getActivity().invalidateOptionsMenu();
                                }
                            } else {//check not match
                                // The descriptor does not match, so the device is checked for mode
                                // 3 instead.
                                check3byteUUID();
                            }
                        } else {
                            // Repeated until the read succeeds.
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
        // The status characteristic decides the flow: present means flow 2, absent means flow 1.
        BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        MainActivity.Log.i(TAG, "Status exist: " + String.valueOf(statusChar != null));
        if (statusChar != null) {
            hasStatus = true;
            bleService.getBleManager().readCharacteristic(service.getCharacteristic(UUID_OTA_STATUS), new CCallBack() {
                @Override
                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) { //read status succeeded
                        // checkOTAcmd runs first and sets OTAmode to FLOW_OTA_1; the next line
                        // replaces that with FLOW_OTA_2.
                        checkOTAcmd(service);
                        OTAmode = FLOW_OTA_2;
                        // The value read here selects the stage; the log line reads two bytes of
                        // it.
                        OTAstatus = characteristic.getValue();
                        MainActivity.Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                        SecAction(characteristic.getValue());
                    } else {
                        // Repeated until the read succeeds.
                        checkOTAstatus(service);
                    }
                }
            });
            updateStatusBar(getActivity(), R.string.slave2master);
        } else {
            // Flow 1: set the mode, confirm the command characteristic, then report a finished
            // update if there is one.
            OTAmode = FLOW_OTA_1;
            checkOTAcmd(service);
            FirAction();
        }
    }

    //Flow 1: shows the result once the update has completed
    private void FirAction() {
        // Restores the last chosen file for this flow from its config file.
        initialChooseFileBtnText(1);
        // updating_result is stored as 1 when a flow 1 image finishes and as 0 once reported; a
        // missing key reads as 1.
        long updatingResult = MainActivity.sharedPref.getInt(getString(R.string.updating_result), 1);
        MainActivity.Log.i(TAG, "Setting modified: " + String.valueOf(updatingResult));
        if (OneBinUpdateDone == 1 || updatingResult == 1) {
            MainActivity.Log.i(TAG, "Update has Completed, show message.");
            startUpdatingFlag = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    if (!pauseUpdating) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // Cleared only when the dialog is shown; while paused it stays 1 so
                        // onResume can show the dialog.
                        OneBinUpdateDone = 0;
                    } else {
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        manager.notify(1, notification);
                    }
                    // Logs the end banner, clears the flow 1 checkpoints and stores 0 so the
                    // success is reported once.
                    endTag();
                    initialFlow1CheckPoints();
                    MainActivity.editor.putInt(getString(R.string.updating_result), 0);
                    MainActivity.editor.commit();
                }
            });
        }
    }

    private void SecAction(final byte[] status){

        // Nothing to update while the fragment is detached.
        if(getActivity()==null)return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Flow 2 swaps the choosers: btnChooseFile opens FileChooser2 for the App binary,
                // file2, and btnChooseFile2 opens FileChooser for the Lib binary, file.
                btnChooseFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), FileChooser2.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".bin");extensions.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension2",extensions);
                        startActivityForResult(intent, FILE_CHOOSER2);
                    }
                });

                btnChooseFile2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), FileChooser.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".bin");extensions.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension",extensions);
                        startActivityForResult(intent, FILE_CHOOSER);
                    }
                });
                btnChooseFile2.setVisibility(View.VISIBLE);

                // STATUS_0 means the device is not mid-update: report a finished update, then warn
                // if files were chosen but the update did not finish.
                if (Arrays.equals(status, STATUS_0)){
                    if(UpdateDone==1){
                        startUpdatingFlag = false;
                        btnStartUpdate.setEnabled(true);
                        btnChooseFile.setEnabled(true);
                        btnChooseFile2.setEnabled(true);
                        tvStatusBar.setText(R.string.update_successfully);
                        if (!pauseUpdating) {
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    getActivity().onBackPressed();
                                }
                            },R.string.update_successfully,false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            UpdateDone = 0;
                        } else {
                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                    .setContentText(getResources().getText(R.string.update_successfully))
                                    .setContentIntent(contentIntent);
                            Notification notification = builder.build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            manager.notify(1,notification);
                        }
                        endTag();
                        initialFlow2CheckPoints();
                    }
                    // After a success the file flags were cleared at the last block, so the
                    // incomplete warning does not follow the success dialog; otherwise the saved
                    // file names are restored.
                    if(UpdateDone==0&&(file1HasBeenSelected||file2HasBeenSelected)){
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {

                            }
                        }, R.string.update_incompletely,true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }else{
                        initialChooseFileBtnText(1);
                        initialChooseFileBtnText(2);
                    }

                }

                // STATUS_1 or STATUS_2 means the device is mid-update. With both files chosen the
                // labels show the stage; otherwise the choosers are locked and the user is told
                // that stage was interrupted.
                if(Arrays.equals(status,STATUS_1) || Arrays.equals(status,STATUS_2)){

                    if(Arrays.equals(status,STATUS_1)){
                        if(file1HasBeenSelected && file2HasBeenSelected) {
                            btnChooseFile2.setText("loading Lib.bin");
                        }else{
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            }, R.string.lib_abort,true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                        }
                    }

                    if(Arrays.equals(status,STATUS_2)){
                        if(file1HasBeenSelected && file2HasBeenSelected) {
                            btnChooseFile2.setText("done");
                            btnChooseFile.setText("loading App.bin");
                        }else{
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            MainActivity.Log.i(TAG,"(SecAction)lock two chooseFileBtn");
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);


                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            }, R.string.app_abort,true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                        }
                    }
                }

            }
        });


    }

    /**
     * Mode 3 counterpart of FirAction: restore the saved file and report a finished transfer.
     */
    private void ThreeByteAction(){
        initialChooseFileBtnText(1);
        if(ThreeByteUpdateDone ==1){
            startUpdatingFlag = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    MainActivity.Log.i(TAG, "pauseUpdating: " + pauseUpdating);
                    if (!pauseUpdating) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // Cleared only when the dialog is shown; while paused the flag stays 1.
                        ThreeByteUpdateDone = 0;
                    } else {
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        manager.notify(1, notification);
                    }

                    endTag();
                }
            });
        }
    }

    /**
     * Shows each OTA UUID by its 16-bit part: the first group of UUID_OTA is 0000feba, and
     * substring(4) leaves feba.
     */
    private void showOTAuUID() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tvService.setText("OTA Service ID:" + UUID_OTA.toString().split("-")[0].substring(4));
                tvResp.setText("OTA_CMD ID:" + UUID_OTA_CMD.toString().split("-")[0].substring(4));
                tvWrite.setText("OTA_DATA ID:" + UUID_OTA_DATA.toString().split("-")[0].substring(4));

                // Start is enabled only at STATUS_0; mid-update stages are resumed by autoUpdate
                // instead.
                if (Arrays.equals(OTAstatus, STATUS_0)) {
                    btnStartUpdate.setEnabled(true);
                }
                pgbLoading.setVisibility(View.INVISIBLE);
                cdProgress.setVisibility(View.INVISIBLE);

                progressCdFlag = false;

                viewMainView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resumes or prepares an update after a connection. It runs for flows 1 and 2 after
     * indications are up, and for mode 3 from check3byteUUID. The four tests below are
     * independent, so more than one can apply.
     */
    public void autoUpdate() {

        // Flow 2 resumes by itself after a reconnect when both files were chosen: STATUS_1 sends
        // file, the Lib, and STATUS_2 sends file2, the App.
        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && file1HasBeenSelected && file2HasBeenSelected) {
            if (Arrays.equals(OTAstatus,STATUS_2)){
                file = file2;
                filedata = filedata2;
            }
            // checkFile parses the header and resets progress before the first command goes out.
            checkFile(file,filedata);
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            cmdChar = service.getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            boolean firstCmd = bleService.getBleManager().writeCharacteristic(cmdChar);
            if (firstCmd) {
                MainActivity.Log.i(TAG, "Write first command: successful");
            } else MainActivity.Log.i(TAG, "Write first command: failed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.Log.i(TAG, "Set sprogress");
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / pgbProgress.getMax()) * 100)) + "%");
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    btnStartUpdate.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }else if((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && !file1HasBeenSelected && !file2HasBeenSelected){


            MainActivity.Log.i(TAG,"Program will resend 0x0900 first");
            SentZNZZOnFLOW2 = true;
            MainActivity.Log.i(TAG,"(autoUpdate)unlock two chooseFileBtn");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnChooseFile.setEnabled(true);
                    btnChooseFile2.setEnabled(true);
                }
            });


        }
        // Flow 1 uses this preference to run the OTA loop probe once: 0 means not yet, 1 means
        // done. The default 2 matches neither branch.
        SentZNZZOnFLOW1 = MainActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag),2);
        if(OTAmode == FLOW_OTA_1 && SentZNZZOnFLOW1 == 0 && !UpdatingAbortFlag) {
            MainActivity.Log.i(TAG, "Initialize FLOW1 and send disconnect request after 1 sec.");
            MainActivity.editor.putInt(getString(R.string.first_disconnect_flag), 1);
            MainActivity.editor.commit();
            // Marks the probe, so the OTA loop response is taken as support rather than as a wrong
            // step.
            proStatus = procedureStatus.FirstOTALoopCheck;

            // The probe request goes out after one second.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Handler handler = new Handler();
                    handler.post(tRequestOTALoop);
                }
            }.start();

        }else if(OTAmode == FLOW_OTA_1 && SentZNZZOnFLOW1 == 1){

            // Probe already done: let the user choose a file.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }

            });

        }
        MainActivity.Log.i(TAG,"OTAmode: "+OTAmode+", file1HasBeenSelected: "+file1HasBeenSelected);
        // A chosen file after a reconnect means the flow 1 transfer was interrupted, so it
        // restarts from the customer version request.
        if(OTAmode == FLOW_OTA_1 && file1HasBeenSelected){
            MainActivity.Log.i(TAG,"Updating has aborted, retry again.");
            UpdatingAbortFlag = false;
            checkFile(file,filedata);
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            cmdChar = service.getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            boolean firstCmd = bleService.getBleManager().writeCharacteristic(cmdChar);
            if (firstCmd) {
                MainActivity.Log.i(TAG, "Write first command: successful");
            } else MainActivity.Log.i(TAG, "Write first command: failed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / pgbProgress.getMax()) * 100)) + "%");
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    btnStartUpdate.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }
        // Mode 3 restarts the same way as a start press once a file has been chosen.
        if(OTAmode == FLOW_3BYTE && file1HasBeenSelected){
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);
            MainActivity.Log.i(TAG,"Device is 3bytes or 7bytes");
            UuidManager uuidManager = new UuidManager(getActivity());
            Uuid uuid = uuidManager.get();
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
            writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
            if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES)||CodeType.equals(AP_COMMAND_FORMAT_3BYTES)) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
            }else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES)||CodeType.equals(AP_COMMAND_FORMAT_7BYTES)){
                byte[] code_size = new byte[]{ filedata[1], filedata[2]};
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],code_size,filedata[3]));
            }
            writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);//no response
            BluetoothGattCharacteristic respChar = service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
            // start writing the code request once the response indication is enabled
            bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                      proStatus = procedureStatus.DataTransferring;
                     bleService.getBleManager().writeCharacteristic(writeCodeChar);

                }
            });

            tvStatusBar.setText(R.string.master2slave);
            btnStartUpdate.setEnabled(false);
            tvPercent.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause(){
        MainActivity.Log.i(TAG, "[[[onPause()]]]");
        super.onPause();
        // While paused, results go out as notifications; onResume clears it.
        pauseUpdating = true;
    }

    /**
     * Handles every notification. Mode 3 matches whole frames against expected responses;
     * otherwise the command characteristic drives the procedure steps and the data characteristic
     * drives packet sending. Each handled response writes the next request.
     */
    @Override
	public void onDataAvailable(String serviceUUid, String characteristicUUid,
			String text, byte[] data) {

		MainActivity.Log.i(TAG, "onDataAvailable " + characteristicUUid + text);

		// 3Bytes OTA
		if (OTAmode == FLOW_3BYTE) {
			// Counter text for the 3-byte frames, threeByteBinSize hex digits wide.
			String inputCounter = Utils.decToHex(counter_3Bytes, threeByteBinSize);
			// Code types 00000100 and 00000101 take the 7-byte frames: they repeat the image
			// header (code type, code size, firmware byte) and count with counter_7Bytes.
			boolean sevenBytes = OS_COMMAND_FORMAT_7BYTES.equals(CodeType) || AP_COMMAND_FORMAT_7BYTES.equals(CodeType);
			byte[] codeSize = sevenBytes ? new byte[]{filedata[1], filedata[2]} : null;
			// Counter for the 7-byte frames as bytes, converted from eight hex digits.
			byte[] counter7Bytes = Utils.hexStringToByteArray(Utils.decToHex(counter_7Bytes, 8));

			// Response of Update_Code_Start_Request
			if (Arrays.equals(data, sevenBytes ? Utils.Update_Code_Start_Response_Command_7Bytes(filedata[0], codeSize, filedata[3])
					: Utils.Update_Code_Start_Response_Command_3Bytes())) {
				// Start accepted: the first 16 image bytes after the 4-byte header go out.
				MainActivity.Log.i(TAG, "Start successfully 3Bytes " + head);
				MainActivity.Log.i(TAG, "Start counter_3Bytes: "+String.valueOf(counter_3Bytes));
				try {
					flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
					flw.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// head starts at 4, so the first packet carries file bytes 4 to 19.
				for (int i = 0; i < 16; i++) {
					updateData[i] = filedata[head];
					head++;
				}
				writeCodeChar.setValue(sevenBytes ? Utils.Send_Update_Code_Data_Request_7Bytes(counter7Bytes, updateData) : Utils
						.Send_Update_Code_Data_Request_3Bytes(inputCounter,
								updateData));
				// A refused write is retried every 50 ms until it is accepted.
				while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
			}

			// Response of Send_Update_Code_Data_Request
			if (Arrays.equals(data, sevenBytes ? Utils.Send_Update_Code_Data_Response_7Bytes(counter7Bytes, updateData) : Utils
					.Send_Update_Code_Data_Response_3Bytes(inputCounter,
							updateData))) {
				// A data response echoes the counter and data just sent; both counters move on
				// together.
				counter_3Bytes++;
				counter_7Bytes++;
				MainActivity.Log.i(TAG, "Send successfully 3Bytes, start head: " + head);				
				MainActivity.Log.i(TAG, "Next counter_3Bytes: "+String.valueOf(counter_3Bytes));
				// Whole image sent once head reaches the file length: a 36-byte file ends after
				// the packets starting at 4 and at 20.
				if (head == filedata.length) {
					// send Update_Code_End_Request_Command
					writeCodeChar
							.setValue(sevenBytes ? Utils.Update_Code_End_Request_Command_7Bytes(filedata[0], codeSize, filedata[3]) : Utils
									.Update_Code_End_Request_Command_3Bytes());
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				} else {
					try {
						flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
						flw.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String inputNextDataCounter = Utils.decToHex(counter_3Bytes,
							threeByteBinSize);
					for (int i = 0; i < 16; i++) {
						updateData[i] = filedata[head];
						head++;
					}
					writeCodeChar
							.setValue(sevenBytes ? Utils.Send_Update_Code_Data_Request_7Bytes(
									Utils.hexStringToByteArray(Utils.decToHex(counter_7Bytes, 8)), updateData) : Utils
									.Send_Update_Code_Data_Request_3Bytes(
											inputNextDataCounter, updateData));
					while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}
				}
			}
			
			// Response of Update_Code_End_Request_Command
			if (Arrays.equals(data, sevenBytes ? Utils.Update_Code_End_Response_Command_Success_7Bytes(filedata[0], codeSize, filedata[3]) : Utils
					.Update_Code_End_Response_Command_Success_3Bytes())) {
				// Done: the file flag is cleared so autoUpdate does not restart, and
				// ThreeByteUpdateDone lets ThreeByteAction or the reconnect timeout report
				// success.
				file1HasBeenSelected = false;
				tvStatusBar.setText(R.string.update_successfully);
				MainActivity.Log.i(TAG, "Update successfully");
				ThreeByteUpdateDone = 1;
			}
			else if (Arrays.equals(data, sevenBytes ? Utils.Update_Code_End_Response_Command_Fail_7Bytes(filedata[0], codeSize, filedata[3]) : Utils
					.Update_Code_End_Response_Command_Fail_3Bytes())) {
				// A failed end turns the progress bar to the failure style.
				tvStatusBar.setText(R.string.update_unsuccessfully);
				pgbProgress
				.setProgressDrawable(getResources().getDrawable(
						R.drawable.custom_progressbar2));
				MainActivity.Log.i(TAG, "Update unsuccessfully");
			}
			
			// Mode 3 progress is head against the file length: head 20 of 36 shows 55%.
			pgbProgress.setProgress(head);
			tvPercent
					.setText(String.valueOf((int) ((((double) pgbProgress
							.getProgress() / pgbProgress.getMax())) * 100))
							+ "%");
		}
		// check UUID_OTA_CMD
		else if (characteristicUUid.equals(UUID_OTA_CMD.toString())) {
			// Response of Request_Check_Version success
			if (Arrays.equals(data, Utils.Request_Check_Version_SUS())) {
				// Version check passed; request the start of the update.
				cmdChar.setValue(Utils.Request_Update_Start());
				btnStartUpdate.setEnabled(false);

				bleService.getBleManager().writeCharacteristic(cmdChar);

			} else if (Arrays.equals(data, Utils.Request_Check_Version_Fail())) {// Response of Request_Check_Version fail

				// One retry with the signal version check built from header bytes 0 to 11; the
				// flag is cleared, so a second failure shows the error.
				if (SIGNAL_OTA_Update) {
					SIGNAL_OTA_Update = false;
					byte[] Customer = { filedata[0], filedata[1], filedata[2],
							filedata[3] };
					byte[] Product = { filedata[4], filedata[5], filedata[6],
							filedata[7] };
					byte[] Version = { filedata[8], filedata[9], filedata[10],
							filedata[11] };
					byte[] data_signal_check = Update_SIGNAL_VERSION_CHECK(
							Customer, Product, Version);
					cmdChar.setValue(data_signal_check);
					bleService.getBleManager().writeCharacteristic(cmdChar);
				} else {
					tvError.setText(R.string.error_match_signal);
				}
			} else {
				// Byte 1 is printed as two hex digits that are then parsed as decimal, so 0x06
				// gives 6 and 0x12 gives 12.
				int length = Integer.parseInt(String.format("%02x", data[1]),
						10);
				// A frame is accepted only when its length past the first two bytes equals that
				// count and the count is not 0.
				if (data.length - 2 == length && length != 0) {

					switch (data[3]) {

					// Error Responses
					case UNDEFINED_OP_CODE:
						// OTA loop refused: store 0 so later firmware checks skip the loop, and
						// send Request_Update_Start through tResetConnInterval.
						if (data[2] == OTALoopRespPreByte) {
							MainActivity.editor.putInt(
									getString(R.string.check_ota_loop), 0);
							MainActivity.editor.commit();
							isOTALoop = false;
							Handler handler = new Handler();
							handler.post(tResetConnInterval);
						} else if (data[2] == OTAResetIntervalPreByte) {
							// Connection interval reset refused: just let the user choose a file.
							tvStatusBar.setText("");
							btnChooseFile.setEnabled(true);
						} else if (data[2] == highSpeedRespPreByte) {
							highSpeedMode = false;
							// This error still goes on to the procedure start, without high speed
							// mode.
							proStatus = procedureStatus.PrepareStart;
							MainActivity.Log.i(TAG,
									"high Speed Structure not support.");
							if (cmdChar.setValue(Utils
									.Update_Procedure_Start())) {
								MainActivity.Log
										.i(TAG,
												"Set next request successfully.");
							} else {
								MainActivity.Log
										.i(TAG,
												"Next request setting has failed.");
							}

							if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
								MainActivity.Log
										.i(TAG,
												"Write characteristic successfully.");
							} else {
								MainActivity.Log
										.i(TAG,
												"characteristic-writing has failed.");
							}

							pgbProgress.setProgress(pgbProgress.getProgress()
									+ 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100)) + "%");
						} else {
							tvError.setText(R.string.error_undefined_opcode);
						}

						break;

					case NO_VERSION_VALUE_FOUND:
						tvError.setText(R.string.error_no_version_found);
						break;
					case TERMINATE_PROCEDURE_UNSUCCESSFULLY:
						tvError.setText(R.string.error_terminate_unsuccessfully);
						break;
					// OTA loop supported: clear updating_result and store check_ota_loop 1.
					case OTALoop_Support:
						if (data[2] == OTALoopRespPreByte) {
							MainActivity.editor.putInt(
									getString(R.string.updating_result), 0);
							MainActivity.editor.commit();
							MainActivity.editor.putInt(
									getString(R.string.check_ota_loop), 1);
							MainActivity.editor.commit();
							isOTALoop = true;
						}
						break;
					case PROCEDURE_NOT_COMPLETE:
						tvError.setText(R.string.error_procedure_not_complete);
						break;

					default:
						// The first four bytes identify the response; the ifs below are
						// independent and each tests it.
						byte[] temp = { data[0], data[1], data[2], data[3] };
						// Responses from different procedure
						if (Arrays.equals(temp, Utils.Response_Update_Start())) {
							// Flow 2 update start accepted: after 600 ms tag checkpoint 2 and
							// disconnect.
							new CountDownTimer(600, 600) {

								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									CHKPT2_F2_FIRST_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(1));
									bleService.getBleManager().disconnect();
								}

							}.start();
						}
						// Flow 1 interval reset accepted: tag checkpoint 2 and disconnect at once.
						if (Arrays.equals(temp,
								Utils.Response_Reset_ConnInterval_FLOW1())) {
							CHKPT2_F1_FIRST_DISCONNECT = true;
							taggingPoints(procedureFlowString.get(1));
							bleService.getBleManager().disconnect();
						}
						if (Arrays.equals(temp, Utils.Response_Customer_Version())) {
							// Out of order: the error code is the current state and the expected
							// state joined by a dash.
							if (proStatus != procedureStatus.CusVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.CusVerChk.status());
							} else {
								// Device customer bytes 4 to 7 must equal file bytes 0 to 3.
								byte[] Check = new byte[4];
								Check[0] = data[4];
								Check[1] = data[5];
								Check[2] = data[6];
								Check[3] = data[7];
								byte[] Certain = new byte[4];
								Certain[0] = filedata[0];
								Certain[1] = filedata[1];
								Certain[2] = filedata[2];
								Certain[3] = filedata[3];
								if (Arrays.equals(Check, Certain)) {
									transmittingStatus = 1;
									proStatus = procedureStatus.ProVerChk;
									MainActivity.Log
											.i(TAG, "Customer version matched.");
									CHKPT5_F1_CUSTOMER_OK = true;
									CHKPT5_F2_CUSTOMER_OK = true;
									taggingPoints(procedureFlowString.get(4));
									// Next step: the product version request.
									if (cmdChar
											.setValue(Utils
													.Request_Product_Version())) {
										MainActivity.Log
												.i(TAG,
														"Set next request: successful.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log
												.i(TAG,
														"Write descriptor successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_customer);
								}

							}

						}

						if (Arrays.equals(temp, Utils.Response_Product_Version())) {
							if (proStatus != procedureStatus.ProVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.ProVerChk.status());
							} else {
								// Device product bytes 4 to 7 must equal file bytes 4 to 7.
								byte[] Check = new byte[4];
								Check[0] = data[4];
								Check[1] = data[5];
								Check[2] = data[6];
								Check[3] = data[7];
								byte[] Certain = new byte[4];
								Certain[0] = filedata[4];
								Certain[1] = filedata[5];
								Certain[2] = filedata[6];
								Certain[3] = filedata[7];
								if (Arrays.equals(Check, Certain)) {
									transmittingStatus = 2;
									proStatus = procedureStatus.FirmVerChk;
									MainActivity.Log.i(TAG, "Product version matched.");
									CHKPT6_F1_PRODUCT_OK = true;
									CHKPT6_F2_PRODUCT_OK = true;
									taggingPoints(procedureFlowString.get(5));
									if (cmdChar.setValue(Utils.Request_Firmware_Version())) {
										MainActivity.Log.i(TAG, "Set next request successfully.");
									} else {
										MainActivity.Log.i(TAG, "Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log.i(TAG, "Write descriptor successfully.");
									} else {
										MainActivity.Log.i(TAG, "Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress.getProgress() + 1);
									tvPercent.setText(String.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_product);
								}
							}
						}

						if (Arrays.equals(temp, Utils.Response_Firmware_Version())) {
							if (proStatus != procedureStatus.FirmVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.FirmVerChk.status());
							} else {
								// Firmware versions are compared as numbers built from eight hex
								// digits: device 00000005 against file 00000003 passes, a lower
								// device value fails.
								String Certain_hex = String.format("%02x",
										filedata[8])
										+ String.format("%02x", filedata[9])
										+ String.format("%02x", filedata[10])
										+ String.format("%02x", filedata[11]);

								int Certain = Integer.parseInt(Certain_hex, 16);

								String Check_hex = String.format("%02x",
										data[4]) + String.format("%02x", data[5])
										+ String.format("%02x", data[6])
										+ String.format("%02x", data[7]);

								int Check = Integer.parseInt(Check_hex, 16);

								if (Check >= Certain) {
									transmittingStatus = 3;
									MainActivity.Log.i(TAG,
											"Firmware version matched.");
									CHKPT7_F1_FIRMWARE_OK = true;
									CHKPT7_F2_FIRMWARE_OK = true;
									taggingPoints(procedureFlowString.get(6));
									// check_ota_loop 1 goes through the OTA loop or, when already
									// probed, straight to high speed; any other value, including
									// the default 3, starts the procedure.
									int checkOTALoop = MainActivity.sharedPref
											.getInt(getString(R.string.check_ota_loop),
													3);

									byte[] tempWrite = null;
									if (checkOTALoop == 1) {
										if (skipOTALoop) {
											proStatus = procedureStatus.HighSpdStructure;
											tempWrite = Utils
													.Request_High_Speed_Structure();
										} else {
											proStatus = procedureStatus.OTALoop;
											tempWrite = Utils.Request_OTA_Loop();
										}
									} else {
										proStatus = procedureStatus.PrepareStart;
										tempWrite = Utils
												.Update_Procedure_Start();
									}
									if (cmdChar.setValue(tempWrite)) {
										MainActivity.Log
												.i(TAG,
														"Set next request successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log
												.i(TAG,
														"Write descriptor successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_firmware);
								}
							}
						}

						if (Arrays.equals(temp, Utils.Response_OTA_Loop())) {
							// A loop response out of turn is expected during the first probe,
							// where it records support and unlocks the chooser; anywhere else it
							// resets first_disconnect_flag to 0 and counts as a wrong step.
							if (proStatus != procedureStatus.OTALoop) {
								if (proStatus == procedureStatus.FirstOTALoopCheck) {
									skipOTALoop = true;
									MainActivity.editor.putInt(
											getString(R.string.check_ota_loop), 1);
									MainActivity.editor.commit();
									isOTALoop = true;
									// Posted to a Handler so the views update from that Handler's
									// looper.
									Handler handler = new Handler();
									Thread tEnableChooseFile = new Thread(
											new Runnable() {
												public void run() {
													tvStatusBar.setText("");
													btnChooseFile.setEnabled(true);
												}
											});
									handler.post(tEnableChooseFile);
								} else {
									MainActivity.editor.putInt(getString(R.string.first_disconnect_flag),0);
									MainActivity.editor.commit();
									detectedWrongProcedure(proStatus.status() + "-" + procedureStatus.OTALoop.status());
								}
							} else {
								// Expected loop response: request the high speed structure next.
								proStatus = procedureStatus.HighSpdStructure;
								MainActivity.Log.i(TAG, "OTA loop.");
								if (cmdChar.setValue(Utils
										.Request_High_Speed_Structure())) {
									MainActivity.Log.i(TAG, "Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,	"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG, "Write characteristic successfully.");
								} else {
									MainActivity.Log.i(TAG,	"characteristic-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress.getProgress() + 1);
								tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100)) + "%");
							}
						}

						if (Arrays.equals(temp, Utils.Response_High_Speed_Structure())) {
							if (proStatus != procedureStatus.HighSpdStructure) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.HighSpdStructure.status());
							} else {
								// High speed supported: switch to batch sending, then start the
								// procedure.
								highSpeedMode = true;
								proStatus = procedureStatus.PrepareStart;
								MainActivity.Log.i(TAG, "OTA loop .");
								if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
									MainActivity.Log.i(TAG, "Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG, "Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG, "Write characteristic successfully.");
								} else {
									MainActivity.Log.i(TAG, "characteristic-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress.getProgress() + 1);
								tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100)) + "%");
							}
						}

						// Procedure start accepted: enable data notifications, load head for this
						// block and send its first packets.
						if (Arrays.equals(temp,Utils.Update_Procedure_Start_Success())) {
							transmittingStatus = 4;
							proStatus = procedureStatus.DataTransferring;
							// Reset enable complete flag before enabling
							// notifications on the data characteristic
							bleService.getBleManager().resetNotifyEnableCompleteFlag();
							MainActivity.Log
									.i(TAG,
											"Reset flag :"
													+ bleService.getBleManager()
															.isFlagReset());


							BluetoothGattService service = bleService.getBleManager()
									.getSupportedGattService(
											UUID_OTA);
							dataChar = service
									.getCharacteristic(UUID_OTA_DATA);
							if (dataChar != null) {
								MainActivity.Log
										.i(TAG,
												"Get characteristic again: success");
							}
							// The callback does nothing; the loops below wait on the BleManager
							// flag instead.
							bleService.getBleManager().notifyCharacteristic(dataChar,
									true, new CallBack() {

										@Override
										public void callBack(
												BluetoothGattDescriptor descriptor,
												int status) {
										}
									});

							// Block data starts at its offset in the file.
							head = startHead[currentBlock];
							MainActivity.Log.i(TAG, "head" + head);
							
							if(highSpeedMode){
								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								// The first packet goes to the block's start address.
								currentAddress = startAddress.get(currentBlock);
								MainActivity.Log
										.i(TAG, "startAddress "
												+ Utils.byteArray2String(currentAddress));
								if (dataChar.setValue(
										Utils.Data_Request(currentAddress,
												new byte[] { 0x10 },
												updateData))) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}
								
								boolean Enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
								MainActivity.Log.i(TAG, "Enable: " + String.valueOf(Enable));

								// WaitNotifyEnable
								long startTime = System.nanoTime();
								while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) 
								{
									// EMPTY
								}
								long waitTime = System.nanoTime() - startTime;
								MainActivity.Log.i(TAG,
										"Waiting for notify enable : "
												+ String.valueOf(waitTime)
												+ " nano seconds");
								
								while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG, "Write failed, retry.");
								}
								
								//WaitOnCharacteristicWriteCompleted
								while(onCharacteristicWriteLock)
								{
									try {
										Thread.sleep(2);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Marks a write in flight; the next send waits for it to clear.
								onCharacteristicWriteLock = true;
								
								pgbProgress.setProgress(pgbProgress.getProgress()+1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								// One packet of the block's count is used.
								updateCount[currentBlock]--;
								
								// The first packet plus these three puts up to four packets out
								// before any data notification, as many as the block holds. That is
								// the same batch size the data characteristic handler sends per
								// notification.
								for(int j = 0 ; j < 3 && updateCount[currentBlock] > 0 ; j++){
									MainActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);
									
									// The next address is the current 24-bit address plus 16,
									// padded to six hex digits: 001FF0 gives 002000, then bytes 00
									// 20 00.
									String SumInt = String
											.valueOf(Integer
													.parseInt(String.format(
															"%02x",
															currentAddress[0])
															+ String.format(
																	"%02x",
																	currentAddress[1])
															+ String.format(
																	"%02x",
																	currentAddress[2]),
															16) + 16);
									String strUpdateAddress = Integer.toHexString(Integer
											.valueOf(SumInt));
									if (strUpdateAddress.length() < 6) {
										int dif = 6 - strUpdateAddress.length();
										for (int i = 0; i < dif; i++) {
											strUpdateAddress = "0"
													+ strUpdateAddress;
										}
									}
									currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
									MainActivity.Log.i(TAG, "currentAddress "
											+ Utils.byteArray2String(currentAddress));

									for (int i = 0; i < 16; i++) {
										updateData[i] = filedata[head];
										head++;
									}

									dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
									while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
										MainActivity.Log.i(TAG, "Write failed, retry.");
									}

									//WaitOnCharacteristicWriteCompleted
									MainActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock);								
									while(onCharacteristicWriteLock)
									{
										try {
											Thread.sleep(2);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									MainActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock);	
									onCharacteristicWriteLock = true;
									
									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
													+ "%");
									updateCount[currentBlock]--;
								}
							}
							else{
								// Normal mode sends one packet here; each data response then sends
								// the next.
								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								currentAddress = startAddress.get(currentBlock);
								MainActivity.Log
										.i(TAG, "startAddress "
												+ Utils.byteArray2String(currentAddress));
								if (dataChar.setValue(
										Utils.Data_Request(currentAddress,
												new byte[] { 0x10 },
												updateData))) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}
								
								boolean Enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
								MainActivity.Log.i(TAG, "Enable: " + String.valueOf(Enable));

								// WaitNotifyEnable
								long startTime = System.nanoTime();
								while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) 
								{
									// EMPTY
								}
								long waitTime = System.nanoTime() - startTime;
								MainActivity.Log.i(TAG,
										"Waiting for notify enable : "
												+ String.valueOf(waitTime)
												+ " nano seconds");
								// Logged but not retried; the next packet waits for the data
								// response.
								if (bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								updateCount[currentBlock]--;
							}							
							
							// Checkpoint 8 is tagged at every block start; the timer starts only
							// at block 0.
							CHKPT8_F1_LETS_START = true;
							CHKPT8_F2_LETS_START = true;
							taggingPoints(procedureFlowString.get(7));
							MainActivity.Log.i(TAG,"Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
							if (currentBlock == 0) UpdatingStartTime = System.nanoTime();
						}

						if (Arrays.equals(temp,
								Utils.Update_Procedure_Finish_Success())) {
							// Finish accepted: move to the next block and either start it or end
							// the procedure.
							transmittingStatus = 6;
							proStatus = procedureStatus.ProcedureEnd;
							currentBlock++;
							if (blockSize == currentBlock) {
								// Flow 2: STATUS_2 ends the App stage, marks the update done and
								// forgets both files; STATUS_1 ends the Lib stage.
								if (Arrays.equals(OTAstatus, STATUS_2)) {
									MainActivity.Log.i(TAG,
											"set UpdateDone = 1");							
									UpdateDone = 1;
									CHKPT12_F2_APP_END_BIN = true;
									taggingPoints(procedureFlowString.get(11));
									file1HasBeenSelected = false;
									file2HasBeenSelected = false;
									file = null;
									filedata = null;
									file2 = null;
									filedata2 = null;
								} else if (Arrays.equals(OTAstatus, STATUS_1)) {
									CHKPT9_F2_LIB_END_BIN = true;
									taggingPoints(procedureFlowString.get(8));
								}
								// Flow 1: store updating_result 1 so FirAction reports success
								// after the reconnect, and forget the file.
								if (OTAmode == FLOW_OTA_1) {
									MainActivity.Log.i(TAG,
											"set OneBinUpdateDone = 1");
									MainActivity.editor.putInt(
											getString(R.string.updating_result),
											1);
									MainActivity.editor.commit();
									OneBinUpdateDone = 1;
									CHKPT9_F1_END_BIN = true;
									taggingPoints(procedureFlowString.get(8));
									file1HasBeenSelected = false;
									file = null;
									filedata = null;
								}
								// The GATT will be closed at the next disconnect.
								closeGattConnectionFlag = true;
								if (cmdChar
										.setValue(Utils
												.Update_Procedure_End())) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								// Mirror progress into the notification while paused.
								if(pauseUpdating){
									String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
											+ "%";
									builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
									.setContentText(progress);
									manager.notify(1, builder.build());
								}		
							} else {
								// More blocks remain: start the procedure again, and its success
								// loads the next block.
								if (cmdChar
										.setValue(Utils
												.Update_Procedure_Start())) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
							}
						}

						if (Arrays.equals(temp, Utils.Update_Procedure_End_Success())) {
							// Acted on only as the reply to Update_Procedure_End.
							if (proStatus != procedureStatus.ProcedureEnd) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.ProcedureEnd
												.status());
							} else {
								transmittingStatus = -1;
								proStatus = procedureStatus.Normal;
								// Tag the end checkpoint for the current flow and stage.
								if (Arrays.equals(OTAstatus, STATUS_2)) {
									CHKPT13_F2_THIRD_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(12));
								} else if (Arrays.equals(OTAstatus, STATUS_1)) {
									CHKPT10_F2_SECOND_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(9));
								} else if (OTAmode == FLOW_OTA_1) {
									CHKPT10_F1_SECOND_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(9));
								}
								// UpdatingStartTime is set at the start of the first block, so this
								// measures the whole transfer. For example, 12,500,000,000 ns logs
								// 12.5.
								UpdatingEndTime = System.nanoTime();
								double UpdatingTotalTime = (UpdatingEndTime - UpdatingStartTime) / 1000000000.0;
								MainActivity.Log.i(TAG, "Total updaing time: " + String.valueOf(UpdatingTotalTime));
								tvStatusBar.setText(R.string.update_successfully);
								MainActivity.Log.i(TAG, "Update successfully");
							}
						}
						break;
					}
				} else {
					tvError.setText(R.string.error_incorrect_data_length);
				}
			}
		}
		// check DATA UUID
		else if (characteristicUUid.equals(UUID_OTA_DATA.toString())) {

			// Frames longer than three bytes may carry an error code in byte 3; either code ends
			// handling.
			if (data.length > 3) {

				switch (data[3]) {

				case UNDEFINED_OP_CODE:
					tvError.setText(R.string.error_undefined_opcode);
					return;

				case UNKNOWN_DATA_FORMAT:
					tvError.setText(R.string.error_unknown_data_format);
					return;
				}
			}
			// High speed: each notification sends another batch.
			if (highSpeedMode) {

				// In high speed mode, every notification on the data characteristic sends a batch
				// of up to four packets. The batch stops where the block ends.
				if (updateCount[currentBlock] > 0) {			

					// The batch is queued on the looper of the thread delivering this callback, so
					// it runs after the callback returns.
					Handler handler = new Handler();
					Thread tSendBatch = new Thread(new Runnable() {
						public void run() {
							for (int j = 0; j < highSpeedSendTimes && updateCount[currentBlock] > 0; j++) {	
								MainActivity.Log.i(TAG, "updateCount: " + 
										updateCount[currentBlock]);
								String SumInt = String
										.valueOf(Integer
												.parseInt(String.format(
														"%02x",
														currentAddress[0])
														+ String.format(
																"%02x",
																currentAddress[1])
														+ String.format(
																"%02x",
																currentAddress[2]),
														16) + 16);
								String strUpdateAddress = Integer.toHexString(Integer
										.valueOf(SumInt));
								if (strUpdateAddress.length() < 6) {
									int dif = 6 - strUpdateAddress.length();
									for (int i = 0; i < dif; i++) {
										strUpdateAddress = "0"
												+ strUpdateAddress;
									}
								}
								currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
								MainActivity.Log.i(TAG, "currentAddress "
										+ Utils.byteArray2String(currentAddress));

								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
								while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG, "Write failed, retry.");
								}
								
								//WaitOnCharacteristicWriteCompleted
								MainActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock);								
								while(onCharacteristicWriteLock)
								{
									try {
										Thread.sleep(2);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								MainActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock);	
								onCharacteristicWriteLock = true;
								
								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								updateCount[currentBlock]--;
							}
							if(pauseUpdating){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
							
						}

					});

					handler.post(tSendBatch);

				} else {
					transmittingStatus = 5;
					proStatus = procedureStatus.ProcedureFin;
					cmdChar.setValue(Utils.Update_Procedure_Finish());
					cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					bleService.getBleManager().writeCharacteristic(cmdChar);
					pgbProgress.setProgress(pgbProgress
							.getProgress() + 1);
					tvPercent.setText(String
							.valueOf((int) ((((double) pgbProgress
									.getProgress() / pgbProgress
									.getMax())) * 100))
							+ "%");
					if(pauseUpdating){
						String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
								+ "%";
						builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
						.setContentText(progress);
						manager.notify(1, builder.build());
					}					
				}
			}			
			else {
				// Normal mode: the response must carry the address just sent, and only then is the
				// next packet sent.
				byte[] temp = { data[0], data[1], data[2], data[3] };
				if (Arrays.equals(temp, Utils.Data_Response_Success(currentAddress))) {
					if (data.length > 3) {
						if (updateCount[currentBlock] > 0) {
							
							String SumInt = String
									.valueOf(Integer
											.parseInt(String.format(
													"%02x",
													currentAddress[0])
													+ String.format(
															"%02x",
															currentAddress[1])
													+ String.format(
															"%02x",
															currentAddress[2]),
													16) + 16);
							String strUpdateAddress = Integer.toHexString(Integer
									.valueOf(SumInt));
							if (strUpdateAddress.length() < 6) {
								int dif = 6 - strUpdateAddress.length();
								for (int i = 0; i < dif; i++) {
									strUpdateAddress = "0"
											+ strUpdateAddress;
								}
							}
							currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
							MainActivity.Log.i(TAG, "currentAddress "
									+ Utils.byteArray2String(currentAddress));

							for (int i = 0; i < 16; i++) {
								updateData[i] = filedata[head];
								head++;
							}

							// The write is posted so it runs after this callback; the progress
							// below already counts it.
							Handler handler = new Handler();
							Thread tSendPacket = new Thread(new Runnable() {
								public void run() {

									dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
									bleService.getBleManager().writeCharacteristic(dataChar);
								}

							});

							handler.post(tSendPacket);

							pgbProgress.setProgress(pgbProgress
									.getProgress() + 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100))
									+ "%");
							updateCount[currentBlock]--;
							// Refresh the notification every fourth packet
							if(pauseUpdating && (updateCount[currentBlock]%4 == 0)){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
						} else {
							// Block empty: ask the device to finish it.
							transmittingStatus = 5;
							proStatus = procedureStatus.ProcedureFin;
							cmdChar.setValue(Utils.Update_Procedure_Finish());
							cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							bleService.getBleManager().writeCharacteristic(cmdChar);
							pgbProgress.setProgress(pgbProgress
									.getProgress() + 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100))
									+ "%");
							if(pauseUpdating){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
						}

					}

				}

				else {
					// A frame that does not echo the current address is logged and ignored.
					MainActivity.Log
							.i(TAG, "onDataAvailable receive incorrect data");
				}
			}

		} else {
			MainActivity.Log.i(TAG, "onDataAvailable incorrect UUID");
		}

	}

    /**
     * Checks the mode 3 service with UuidManager's UUIDs and, if it passes, makes mode 3 the flow.
     * Each failure writes its message, disables start and returns.
     */
    private void check3byteUUID() {
        final UuidManager um = new UuidManager(getActivity());
        final Uuid uuid = um.get();
        // Shows the UUIDs in use and the main view on the UI thread.
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                // The properties must equal PROPERTY_NOTIFY exactly, so a characteristic offering
                // notify and read fails this test.
                if (respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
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
                // Same exact test, for write without response.
                if (writeChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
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
            // Set before the posted work so ThreeByteAction and autoUpdate see mode 3.
            OTAmode = FLOW_3BYTE;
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
     * Parses a chosen file for the current mode and prepares transfer state. Null or empty data
     * leaves everything, including FILE_CHECK_RESULT, as it was.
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

            // A 5000-byte file has 4996 bytes after its header, over 4096, so counters use 4 hex
            // digits.
            if ((binFile.length-4) > 4096) threeByteBinSize = 4;
            else threeByteBinSize = 2;
            // Name prefix before the first underscore: ota_v2.bin gives ota, and a name without an
            // underscore is compared whole.
            String[] filehead = selectedFile.getName().toLowerCase().split("_");

            if (OTAmode == FLOW_3BYTE) {
                if (filehead[0].toLowerCase().equals(OS_HEAD) || filehead[0].toLowerCase().equals(AP_HEAD)) {
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
                    int BYTE_SIZE = 8;
                    // Code size from bytes 1 and 2, high byte first.
                    int codeSize = Integer.parseInt(String.format("%02x", binFile[1])+String.format("%02x", binFile[2]), 16);
                    // Byte 0 as eight binary digits: 0x05 gives 101, padded to 00000101, which is
                    // the app 7-byte format.
                    String code_Type = Integer.toBinaryString(Integer.parseInt(String.format("%02x", binFile[0]), 16));
                    int diff = BYTE_SIZE - code_Type.length();
                    if (diff > 0) {
                        for (int i = 0; i < diff; i++) code_Type = "0" + code_Type;
                    }
                    MainActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): "+String.valueOf(filehead[0].equals(OS_HEAD)));
                    if (filehead[0].equals(OS_HEAD)) {
                        if (code_Type.equals(OS_COMMAND_FORMAT_3BYTES))        CodeType = OS_COMMAND_FORMAT_3BYTES;
                        else if (code_Type.equals(OS_COMMAND_FORMAT_7BYTES))     CodeType = OS_COMMAND_FORMAT_7BYTES;
                        else {
                            tvError.setText(R.string.error_code_type);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                        }
                        btnStartUpdate.setText(R.string.start_update_os_code);
                    } else if (filehead[0].equals(AP_HEAD)) {
                        if (code_Type.equals(AP_COMMAND_FORMAT_3BYTES))       CodeType = AP_COMMAND_FORMAT_3BYTES;
                        else if (code_Type.equals(AP_COMMAND_FORMAT_7BYTES))    CodeType = AP_COMMAND_FORMAT_7BYTES;
                        else {
                            tvError.setText(R.string.error_code_type);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                        }
                        btnStartUpdate.setText(R.string.start_update_ap_code);
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }

                    MainActivity.Log.i(TAG, "code type: "+CodeType);

                    // A size mismatch shows an error but leaves FILE_CHECK_RESULT valid.
                    if(codeSize != selectedFile.length() - 4){ //size check
                        tvError.setText(R.string.error_code_size);
                    }

                    // Fresh transfer: counters at 1 and head just past the 4-byte header.
                    counter_3Bytes  = 1;
                    counter_7Bytes  = 1;
                    head = 4;
                    updateData = new byte[16];
                    // Set max progress bar
                    pgbProgress.setMax(binFile.length);
                } else {
                    tvError.setText(R.string.error_device_file_incorrect);
                    // FILE_ERROR_FILE_INCORRECT means the file prefix or code type does not match the
                    // current mode.
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                }
            } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
                if (filehead[0].toLowerCase().equals(OTA_HEAD)) {
                    // Bytes 16..19 hold the block count as a 32-bit big-endian value. Formatting
                    // each byte with "%02x" gives two unsigned hex digits, so 0x00 0x00 0x00 0x02
                    // becomes "00000002", which is 2. A file too short to hold it counts 0 blocks
                    // and then fails the HEAD_END check.
                    blockSize = binFile.length < 20 ? 0 : (Long.parseLong(String.format("%02x", binFile[16]) + String.format("%02x", binFile[17]) +
                                                String.format("%02x", binFile[18]) + String.format("%02x", binFile[19])
                                                ,16));
                    MainActivity.Log.i(TAG, "blockSize "+blockSize);
                    // Header layout: 20 bytes, 8 per block, then the 8-byte HEAD_END. With 2
                    // blocks HEAD_END sits at 36 and image data is offset by 44.
                    int headSize = (int) blockSize * 8 + 28;
                    int headEndPointer = (int) blockSize * 8 + 20;
                    // Block entries begin at 20, one every 8 bytes, with the start address at
                    // entry bytes 2 to 4 and the end address at 5 to 7, so the first start sits at
                    // 22.
                    int pointer = 22;
                    // HEAD_END must fit inside the file before it is read.
                    if(headEndPointer > 0 && (headEndPointer + 7 < binFile.length)) { //Check point
                        byte[] header = {binFile[headEndPointer], binFile[headEndPointer+1], binFile[headEndPointer+2], binFile[headEndPointer+3],
                            binFile[headEndPointer+4], binFile[headEndPointer+5], binFile[headEndPointer+6], binFile[headEndPointer+7]};
                        // The 8 bytes at headEndPointer must match HEAD_END. Any mismatch sets
                        // FILE_CHECK_RESULT to FILE_ERROR_NO_HEADER.
                        if(!Arrays.equals(header, HEAD_END)){ //Check HEAD
                            tvError.setText(R.string.error_no_header);
                            FILE_CHECK_RESULT = FILE_ERROR_NO_HEADER;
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
                                // Packets per block are (end - start + 1) / 16: 001000 to 0010FF
                                // gives 16.
                                updateCount[i] = (Integer.parseInt(String.format("%02x", binFile[pointer+3])
                                                                  +String.format("%02x", binFile[pointer+4])
                                                                  +String.format("%02x", binFile[pointer+5]),16) -
                                                  Integer.parseInt(String.format("%02x", binFile[pointer+0])
                                                                  +String.format("%02x", binFile[pointer+1])
                                                                  +String.format("%02x", binFile[pointer+2]),16) + 1)/16;

                                // Image bytes for an address sit at that address plus the header
                                // size: address 000100 with a 44-byte header starts at 300.
                                startHead[i] = Integer.parseInt(String.format("%02x", binFile[pointer+0])
                                                               +String.format("%02x", binFile[pointer+1])
                                                               +String.format("%02x", binFile[pointer+2]),16) + headSize;
                                MainActivity.Log.i(TAG, "startAddress "+ Utils.byteArray2String(new byte[] {binFile[pointer+0], binFile[pointer+1], binFile[pointer+2]})+
                                                        " startHead "+startHead[i]+
                                                        " updateCount "+updateCount[i]);
                                pointer += 8;
                            }
                            // Progress max counts two commands per block, every packet and four
                            // more steps: 2 blocks of 16 and 8 packets give 32.
                            int sumUpdateCount = 0;
                            for(int i : updateCount)  sumUpdateCount += i;

                            currentBlock = 0;
                            updateData = new byte[16];
                            // Set max progress bar
                            pgbProgress.setMax((int) (2*blockSize) + sumUpdateCount + 4);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
                        }
                    } else {
                        tvError.setText(R.string.error_no_header);
                        FILE_CHECK_RESULT = FILE_ERROR_NO_HEADER;
                    }
                } else {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // In paired HID mode without a connection nothing is set up.
        if(BleDevicesList.CONNECTION_MODE!= BleDevicesList.PAIRED_HID_CONNECTION_MODE ||
            BleDevicesList.pairedHIDModeConnected ) {
            ServConnFlag = true;
            MainActivity.Log.i(TAG, "[[[[onServiceConnected()]]]]");
            MainActivity.Log.i(TAG, "Bind bleService and initialize Adapter.");
            // From here on every GATT step can go through bleService.
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.setServiceListener(this);
            bleService.getBleManager().setActivity(getActivity());
            // If Bluetooth cannot be initialised, no connect is attempted.
            if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
                MainActivity.Log.i(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // A page with no earlier connection reports a timeout if not connected within 10 s.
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
                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                    // Refreshes the cached services right after starting the connect.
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
        // The buffer is sized from the file length. If opening or reading fails, null is returned,
        // which the callers take as no file data.
        byte[] bytes = new byte[(int)f.length()];
        // A read may return fewer bytes than asked, so it loops until the buffer is full; a stream
        // that ends early throws EOFException and gives null.
        int offset = 0;
        int numRead;
        InputStream is = null;
        try {
            try {
                is = new BufferedInputStream(new FileInputStream(f));
                while (offset < bytes.length) {
                    numRead = is.read(bytes, offset, bytes.length-offset);
                    if (numRead < 0) throw new EOFException("File ended after " + offset + " bytes.");
                    offset += numRead;
                }
                MainActivity.Log.i(TAG, "Num bytes read: "+offset);
            } finally {
                MainActivity.Log.i(TAG, "Closing input stream.");
                // The stream is closed whether reading succeeds or not.
                if (is != null) is.close();
            }
        } catch (FileNotFoundException e) {
            MainActivity.Log.i(TAG, "File not found.");
            bytes = null;
        } catch (IOException e) {
            MainActivity.Log.i(TAG, e.toString());
            bytes = null;
        }
        return bytes;
    }

    @Override
    public void onEnableUpdate() {
        // User confirmed the flow 2 update: lock the choosers and send Request_Update_Start.
        // cmdChar must be set already, which the start press does.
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
        btnStartUpdate.setEnabled(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        // Show the master-to-slave status message
        tvStatusBar.setText(R.string.master2slave);
    }

    /**
     * Nothing happens on cancel; the choosers keep their state.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Stops every handler, timer and thread the fragment owns.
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
     * Cancels reconnect and timeout work once connected; the once-a-second timer and the Bluetooth
     * checker keep running.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) { firstScanAndReconnect.cancel(); firstScanAndReconnect = null; }
        if (secondScanAndReconnect != null) { secondScanAndReconnect.cancel(); secondScanAndReconnect = null; }
        if (discoverServiceCountDown != null) { discoverServiceCountDown.cancel(); discoverServiceCountDown = null; }
        if (connectionTimeoutCountDown != null) { connectionTimeoutCountDown.interrupt(); connectionTimeoutCountDown = null; }
    }

    /**
     * Static so BLE code can call it; shows the message and the proStatus text on the UI thread.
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

    /**
     * Restores the last chosen file from FLOW<mode>_fc<n>.config in the external files folder,
     * whose first line is the path. In flow 2 button 1 restores the Lib as file and button 2 the
     * App as file2.
     */
    private void initialChooseFileBtnText(int buttonNumber)
    {
        File filesDir = getActivity().getBaseContext().getExternalFilesDir(null);
        // With OTAmode 2 the names are FLOW2_fc1.config and FLOW2_fc2.config.
        String settingFileName1 = filesDir.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc1.config";
        String settingFileName2 = filesDir.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc2.config";

        File f1 = new File(settingFileName1);
        File f2 = new File(settingFileName2);
        String path1;


        switch (buttonNumber) {
            case 1:
                try
                {
                    if (f1.exists()) {
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream(settingFileName1)));
                        path1 = br2.readLine();
                        br2.close();
                        MainActivity.Log.i(TAG, "f1 exists: " + path1);
                        final String tmp = path1;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE)
                                    btnChooseFile.setText("File Name:" + tmp);
                                else if (OTAmode == FLOW_OTA_2)
                                    btnChooseFile2.setText("File Name:" + tmp);
                            }
                        });
                        file = new File(path1);
                        filedata = read(file);
                        if (filedata != null && filedata.length > 0) {
                            StringBuilder sb = new StringBuilder(filedata.length);
                            for (byte b : filedata) {
                                sb.append(String.format("%02X ", b));
                            }
                            // Logs the first 20 bytes: 20 × "XX " is 60 chars, less the trailing
                            // space gives 59. Shorter data is logged whole.
                            MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + sb.toString().substring(0, Math.min(59, sb.length())));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) {
                                    checkFile(file, filedata);
                                    if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                                        btnStartUpdate.setEnabled(false);
                                        btnChooseFile.setBackgroundColor(Color.RED);
                                    } else
                                        btnChooseFile.setBackgroundResource(R.drawable.border);
                                }
                                else if (OTAmode == FLOW_OTA_2) {
                                    checkFile(file, filedata);
                                    if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                                        btnStartUpdate.setEnabled(false);
                                        btnChooseFile2.setBackgroundColor(Color.RED);
                                    } else
                                        btnChooseFile2.setBackgroundResource(R.drawable.border);
                                }
                            }
                        });
                    } else {
                        // No saved file: show the prompt for this mode.
                        if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnChooseFile.setText("Select a file" + " / " + "File Name:");
                                }
                            });
                        }
                        else if (OTAmode == FLOW_OTA_2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnChooseFile2.setText("Select a Lib.bin" + " / " + "File Name:");
                                }
                            });

                        }
                        return;
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try
                {
                    if (f2.exists()) {
                        BufferedReader br3 = new BufferedReader(new InputStreamReader(new FileInputStream(settingFileName2)));
                        path1 = br3.readLine();
                        br3.close();
                        MainActivity.Log.i(TAG, "f2 exists: " + path1);
                        final String tmp = path1;
                        btnChooseFile.setText("File Name:" + tmp);
                        file2 = new File(path1);
                        filedata2 = read(file2);
                        if (filedata2 != null && filedata2.length > 0) {
                            StringBuilder sb = new StringBuilder(filedata2.length);
                            for (byte b : filedata2) {
                                sb.append(String.format("%02X ", b));
                            }
                            // Logs the first 16 bytes: 16 × 3 chars minus the trailing space is
                            // 47. Shorter data is logged whole.
                            MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " " + sb.toString().substring(0, Math.min(47, sb.length())));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 checkFile(file2, filedata2);
                                 if (FILE_CHECK_RESULT != FILE_ERROR_FILE_IS_VALID) {
                                     btnStartUpdate.setEnabled(false);
                                     btnChooseFile.setBackgroundColor(Color.RED);
                                 } else
                                     btnChooseFile.setBackgroundResource(R.drawable.border);
                            }
                        });

                    } else {
                        btnChooseFile.setText("Select a App.bin" + " / " + "File Name:");
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;

        }

    }

    /**
     * Resets per-session state; the static fields need it because they outlive each instance.
     */
    private void initialVariables() {

        UpdateDone = 0;
        OneBinUpdateDone = 0;
        ThreeByteUpdateDone = 0;
        OTAstatus = STATUS_0;
        OTAmode = FLOW_UNKNOWN;
        FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
        file1HasBeenSelected = false;
        file2HasBeenSelected = false;
        SentZNZZOnFLOW2 = false;
        onDestroyed = false;
        isFirstConnect = true;
        serviceDiscoverCountDownFlag = false;
        startUpdatingFlag = false;
        closeGattConnectionFlag = false;
        transmittingStatus = -1;
        checkDeviceAddress = "";
        MainActivity.Log.i(TAG, "set indicateEnabled: false");
        indicateEnabled = false;
        timerCounter = 0;
        bleSwitchStatus = true;
        RecoverGatt = false;
        UpdatingAbortFlag = false;
        pFSsetted = false;

    }

    /**
     * Logs checkpoints as [1] name, [2] name and so on, in the order reached.
     */
    private void printFlow1ProcedureResult() {
        for (int i = 0; i < procedureFlow.size(); i++) {
            MainActivity.Log.i(TAG, "[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }

    }

    /**
     * Clears the flow 1 checkpoints and their log after a reported success.
     */
    private void initialFlow1CheckPoints() {

        CHKPT1_F1_FIRST_CONNECTED = false;
        CHKPT2_F1_FIRST_DISCONNECT = false;
        CHKPT3_F1_SECOND_CONNECTED = false;
        CHKPT4_F1_START_BUTTON = false;
        CHKPT5_F1_CUSTOMER_OK = false;
        CHKPT6_F1_PRODUCT_OK = false;
        CHKPT7_F1_FIRMWARE_OK = false;
        CHKPT8_F1_LETS_START = false;
        CHKPT9_F1_END_BIN = false;
        CHKPT10_F1_SECOND_DISCONNECT = false;
        CHKPT11_F1_THIRD_CONNECTED = false;
        procedureFlowStartNum = 1;
        procedureFlow.clear();

    }

    private void printFlow2ProcedureResult() {
        for (int i = 0; i < procedureFlow.size(); i++) {
            MainActivity.Log.i(TAG, "[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }
    }

    private void initialFlow2CheckPoints() {

        CHKPT1_F2_FIRST_CONNECTED = false;
        CHKPT2_F2_FIRST_DISCONNECT = false;
        CHKPT3_F2_SECOND_CONNECTED = false;
        CHKPT4_F2_START_BUTTON = false;
        CHKPT5_F2_CUSTOMER_OK = false;
        CHKPT6_F2_PRODUCT_OK = false;
        CHKPT7_F2_FIRMWARE_OK = false;
        CHKPT8_F2_LETS_START = false;
        CHKPT9_F2_LIB_END_BIN = false;
        CHKPT10_F2_SECOND_DISCONNECT = false;
        CHKPT11_F2_THIRD_CONNECTED = false;
        CHKPT12_F2_APP_END_BIN = false;
        CHKPT13_F2_THIRD_DISCONNECT = false;
        CHKPT14_F2_FOURTH_CONNECTED = false;
        procedureFlowStartNum = 1;
        procedureFlow.clear();

    }

    /**
     * Records a checkpoint under the next number.
     */
    private void taggingPoints(String point) {

        procedureFlow.put(procedureFlowStartNum, point);
        procedureFlowStartNum++;


    }

    /**
     * Status bar text for proStatus; states not listed give an empty string.
     */
    public static String getTransmittingStatus() {

        switch(proStatus) {
            case CusVerChk:
                return "->Costumer version checking<-";
            case ProVerChk:
                return "->Product version checking<-";
            case FirmVerChk:
                return "->Firmware version checking<-";
            case OTALoop:
                return "->OTA loop support checking<-";
            case HighSpdStructure:
                return "->High speed structure checking<-";
            case PrepareStart:
                return "->Prepare to starting<-";
            case DataTransferring:
                return "->binary data transferring<-";
            case ProcedureFin:
                return "->End of the bin file<-";
            case ProcedureEnd:
                return "->Finish update<-";
            case ServiceDiscovering:
                return "->Services discovering<-";
            case ServiceFound:
                return "->Service found out, Initializing<-";
            default:
                return "";
        }
    }

    /**
     * Appends names for checkpoints 2 to 11 after the first, so checkpoint n is at index n - 1.
     */
    private void initialProcedureTagFlow1() {
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");

    }

    /**
     * Same for flow 2, checkpoints 2 to 14.
     */
    private void initialProcedureTagFlow2() {
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_LIB_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
        procedureFlowString.add("CHKPT12_APP_END_BIN");
        procedureFlowString.add("CHKPT13_THIRD_DISCONNECT");
        procedureFlowString.add("CHKPT14_FOURTH_CONNECTED");

    }

    /**
     * if detected procedure was wrong, show the error code on the screen.
     * @param errorCode code appended to the status bar
     */
    private void detectedWrongProcedure(String errorCode) {

        // Runs on the UI thread and appends to the current status text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(tvStatusBar.getText() + "\n" + "Wrong procedure!! error code: [" + errorCode + "]");
            }
        });
    }

    /**
     * reset the screen to the disconnected state and bind the BLE service again.
     */
    private void recoverScreen() {
        // Shows the main view, then the disconnected state, then binds again so the connection
        // restarts.
        showOTAuUID();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgConnect.setImageResource(R.drawable.connect_cross);
                pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                tvStatusBar.setText(R.string.disconnected);
            }
        });

        // for ble service life cycle
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        Intent gattServiceIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the notification pieces; the content intent reopens MainActivity.
     */
    private void initialNotification() {

        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
        // set PendingIntent and bind Activity
        notificationIntent = new Intent(getActivity(), MainActivity.class);
        // Reuses a running MainActivity, clearing activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("MainPageDelay", 2L);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
        contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set NotificationBuilder
        builder = new NotificationCompat.Builder(getActivity().getBaseContext());
        builder.setSmallIcon(R.drawable.logo32).setWhen(System.currentTimeMillis());

    }

    /**
     * Builds the first reconnect timer, ticking every 2 s for 29 s; callers start it.
     */
    private void firstReConnectionGo()
    {


        firstScanAndReconnect = new CountDownTimer(29 * 1000, 2000)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {
                String connectedAddress = bleService.getBleManager().getConnectedDeviceAddress();

                MainActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));
                MainActivity.Log.i(TAG, "Target MAC: " + connectedAddress + "\n" +
                        "Scanned MAC: " + BleDevicesList.getScannedDeviceListString());


                boolean deviceFindOut = BleDevicesList.matchConnectedDeviceInNewList(connectedAddress);

                // A connect is only issued when the device shows up in the new scan list while
                // nothing is connecting.
                if (BleManager.connectionState == BluetoothProfile.STATE_DISCONNECTED && deviceFindOut)
                {
                    if (!onDestroyed)
                    {
                        if (BleDevicesScanner.isScanning) BleDevicesList.scanner.stop();

                        Handler connectHandler = new Handler(getActivity().getBaseContext().getMainLooper());
                        MainActivity.Log.i(TAG, "Start connect");

                        connectHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                            }
                        });
                    }
                }
                else if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTING && deviceFindOut)
                {
                    MainActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
                    if (BleDevicesScanner.isScanning) BleDevicesList.scanner.stop();
                }


                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED)
                {
                    MainActivity.Log.i(TAG, "Device has connected.");


                    if (BleDevicesScanner.isScanning) BleDevicesList.scanner.stop();



                }



                if (!deviceFindOut)
                {
                    MainActivity.Log.i(TAG, "Device has not found.");
                }


            }

            @Override
            public void onFinish()
            {
                // After 29 s without a connection: disconnected means asking to reset Bluetooth,
                // connecting means 29 s more.
                if (!onDestroyed && BleManager.connectionState != BluetoothProfile.STATE_CONNECTED)
                {
                    switch (BleManager.connectionState)

                    {
                        case BluetoothProfile.STATE_DISCONNECTED:

                            startCountDownFlag = false;

                            // Here only UpdateDone decides which message is shown.
                            if (UpdateDone == 1)
                            {

                                if (pauseUpdating == false)
                                {

                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener()
                                    {
                                        @Override
                                        public void onDismiss()
                                        {
                                            // Dismissing disables the adapter; rBleSwitchChecker
                                            // then enables it again and reconnects.
                                            bleService.getBleManager().getAdapter().disable();
                                        }
                                    }, R.string.scan_timeout_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                }

                                else
                                {
                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                            .setContentText(getResources().getText(R.string.bt_reset_notifying));

                                    Notification notification = builder.build();
                                    notification.flags = Notification.FLAG_AUTO_CANCEL; // Auto cancel after be clicked
                                    manager.notify(1, notification);

                                    // Paused: leave a notification and let onResume show the
                                    // dialog.
                                    resetBTtrigger = 1;
                                }

                            }

                            else
                            {

                                if (pauseUpdating == false)
                                {

                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener()
                                    {
                                        @Override
                                        public void onDismiss()
                                        {
                                            bleService.getBleManager().getAdapter().disable();
                                        }
                                    }, R.string.scan_timeout_unsucc_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                }
                                else
                                {
                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                            .setContentText(getResources().getText(R.string.bt_reset_notifying));

                                    Notification notification = builder.build();
                                    notification.flags = Notification.FLAG_AUTO_CANCEL; // Auto cancel after be clicked
                                    manager.notify(1, notification);

                                    resetBTtrigger = 2;
                                }



                            }

                            break;


                        case BluetoothProfile.STATE_CONNECTING:
                            // The device was seen but is not yet connected: switch the counter
                            // text and wait 29 s more.
                            restartCountDownFlag = true;

                            disconnectedCountDownTimer = 0;

                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    tvStatusBar.setText("Device found, waiting for connect to device.");

                                }
                            });


                            CountDownTimer reScan = new CountDownTimer(29 * 1000, 29 * 1000)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {

                                }

                                @Override
                                public void onFinish()
                                {
                                    restartCountDownFlag = false;
                                    startCountDownFlag = false;

                                    if (!onDestroyed && BleManager.connectionState != BluetoothProfile.STATE_CONNECTED)
                                    {
                                        if (UpdateDone == 1)
                                        {


                                            if (pauseUpdating == false)
                                            {

                                                ErrorDialog.newInstance(new ErrorDialog.onClickListener()
                                                {
                                                    @Override
                                                    public void onDismiss()
                                                    {
                                                        bleService.getBleManager().getAdapter().disable();
                                                    }
                                                }, R.string.scan_timeout_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                            }
                                            else
                                                {
                                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                                            .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                                    Notification notification = builder.build();
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL; // Auto cancel after be clicked
                                                    manager.notify(1, notification);

                                                    resetBTtrigger = 1;
                                                }

                                        }
                                        else
                                        {
                                            if (pauseUpdating == false)
                                            {

                                                ErrorDialog.newInstance(new ErrorDialog.onClickListener()
                                                {
                                                    @Override
                                                    public void onDismiss()
                                                    {
                                                        bleService.getBleManager().getAdapter().disable();
                                                    }
                                                }, R.string.scan_timeout_unsucc_reset_bt, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                            }
                                            else
                                            {

                                                builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                                        .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                                Notification notification = builder.build();
                                                notification.flags = Notification.FLAG_AUTO_CANCEL; // Auto cancel after be clicked
                                                manager.notify(1, notification);

                                                resetBTtrigger = 2;
                                            }

                                        }
                                    }
                                }

                            }.start();


                            break;
                    }
                }


                // Scanning stops when this timer ends.
                if (BleDevicesScanner.isScanning) BleDevicesList.scanner.stop();
            }
        };
    }

    private void prepareToAutoUpdate()

    {



    }

/*SIGNAL related*/

    // Builds the version check packet: a fixed four-byte header followed by
    // four bytes each of customer, product and version.
    public byte[] Update_SIGNAL_VERSION_CHECK(byte[] Customer, byte[] Product, byte[] Version)
    {
        // Only the first four bytes of each array are used; the packet is 16 bytes long.
        final byte SIGNAL_VERSION_CHECK_MASTER[]= { 0x50,0x61,0x73,0x73,Customer[0],Customer[1],Customer[2], Customer[3],Product[0],Product[1],Product[2],Product[3],Version[0],Version[1],Version[2],Version[3]};

        return SIGNAL_VERSION_CHECK_MASTER;
    }
}

package com.cynobex.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fragment that drives a firmware update over BLE; as a ServiceConnection it is told when the
 * bound BleService connects or disconnects.
 */
public class Update extends Fragment implements BleServiceListener,
        ServiceConnection,
        EnableUpdateDialog.onClickListener {

    private static final byte UNKNOWN_DATA_FORMAT = 0x3;

    private View viewMainView;
    private TextView tvResp;
    private TextView tvWrite;
    private TextView tvService;
    private TextView tvPercent;
    /**
     * Static fields are shared by every instance of this fragment and keep their values while the
     * process lives, so state left by one update is still there after the fragment is recreated.
     */
    public static TextView tvStatusBar;
    private TextView tvError;
    private TextView cdProgress;
    private ImageView imgConnect;
    private MenuItem miLogRecordingOpen;
    private MenuItem miLogRecordingClose;
    /**
     * Distinct request codes so the two file-chooser results can be told apart.
     */
    private static final int FILE_CHOOSER = 0;
    private static final int FILE_CHOOSER2 = 1;
    /**
     * Flow identifiers run 0 to 3, with 0 meaning the flow is not yet known.
     */
    public static final int FLOW_UNKNOWN = 0;
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;
    /**
     * These final fields have no initializer, so every constructor must assign each of them
     * exactly once or the class will not compile.
     */
    private final int FILE_ERROR_FILE_IS_VALID;
    private final int FILE_ERROR_FILE_INCORRECT;
    private final int FILE_ERROR_NO_HEADER;

    private int[] startHead;
    private List<byte[]> startAddress;
    private int[] updateCount;
    private long blockSize;
    private int head;
    private byte[] updateData;
    private byte[] currentAddress;
    private String deviceName;
    private String deviceAddress;
    private int currentBlock;
    private int resetBTtrigger;
    /**
     * Public static completion markers that other classes can read or reset; they start at 0.
     */
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static boolean fileChoosing = false;
    public static boolean lockBackPressed = false;
    private boolean onDestroyed;
    public static boolean indicateEnabled = false;
    public static boolean onCharacteristicWriteLock = false;
    public static boolean RecoverGatt = false;
    private boolean hasStatus;
    private boolean isFirstConnect;
    private boolean serviceDiscoverCountDownFlag;
    public CountDownTimer discoverServiceCountDown;
    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;
    private boolean startUpdatingFlag;
    public static int OTAmode = 0;
    private boolean pauseUpdating;
    private boolean bleSwitchStatus;
    private boolean pFSsetted;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;
    private Button btnCancel;
    private int counter_3Bytes;
    private int counter_7Bytes;
    private File file;
    private byte[] filedata;
    private File file2;
    private byte[] filedata2;
    private NotificationManager manager;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private Bitmap largeIcon;
    long UpdatingStartTime;
    long UpdatingEndTime;
    private NotificationCompat.Builder builder;
    private PowerManager.WakeLock wl;

    /**
     * Each UUID embeds a 16-bit value in the Bluetooth base UUID; here 0xfeba goes with the 0xfa10
     * to 0xfa12 characteristics below.
     */
    private static final UUID UUID_OTA = UUID
            .fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID
            .fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID
            .fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID
            .fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2901 is the standard Characteristic User Description descriptor. It is not final, unlike
     * its neighbours, so it can be reassigned.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID
            .fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Second group of UUIDs, 0xffb0 with 0xffb1 to 0xffb3, kept apart from the 0xfeba group above.
     */
    private static final UUID UUID_3BYTE = UUID
            .fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_RESP = UUID
            .fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_WRITE = UUID
            .fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID
            .fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    private static final byte[] OTA_DATA = {79, 84, 65, 95, 68, 65, 84, 65};
    private static final byte[] OTA_CMD = {79, 84, 65, 95, 67, 77, 68};
    private static final byte[] USER_APP_OTA = {85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65};
    private static final byte[] HEAD_END = {72, 69, 65, 68, 95, 69, 78, 68};
    private static final byte[] OTA_STATUS = {79, 84, 65, 95, 83, 84, 65, 84, 85, 83};
    private static final byte[] STATUS_1 = {2, 0};
    private static final byte[] STATUS_2 = {2, 1};

    // CMD
    private static final byte OTAResetIntervalPreByte = 0X9;
    private static final String OS_HEAD = "os";
    /**
     * For each head the 3-byte and 7-byte format strings differ in only one character, so a typo
     * here changes which format is selected.
     */
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private static final String OTA_HEAD = "ota";
    private static final String AP_HEAD = "app";
    private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
    private static final byte OTALoopRespPreByte = 0XB;
    private static final byte highSpeedRespPreByte = 0XC;

    /**
     * Two-byte status values; STATUS_0, STATUS_1 and STATUS_2 all differ, so a full two-byte
     * compare tells them apart, while STATUS_1 and STATUS_2 share the first byte 2.
     */
    private static final byte[] STATUS_0 = {0x1, 0};
    private static final byte UNDEFINED_OP_CODE = 0x2;
    /**
     * Shares the value 0x3 with UNKNOWN_DATA_FORMAT, so a received byte cannot tell these two
     * apart by value alone; which one applies depends on where it is checked.
     */
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 0x3;
    private static final byte PROCEDURE_NOT_COMPLETE = 0x5;
    private static final byte OTALoop_Support = 0x6;
    private static final byte NO_VERSION_VALUE_FOUND = 0x4;

    public static procedureStatus proStatus;
    /**
     * Fixed at three bytes; anything copied in must fit that length.
     */
    public static byte[] byteMatchToLock = new byte[3];

    /******** BLE background info ********/
    private String CodeType;
    private byte[] OTAstatus;
    private List<String> procedureFlowString;
    private Map<Integer, String> procedureFlow;
    private Timer timer;
    private TimerTask timerTask;
    private int timerCounter;
    private Handler timerTaskHandler;
    private BroadcastReceiver bleActionsReceiver;

    // service
    private BluetoothGattCharacteristic cmdChar, dataChar;
    private BleService bleService;
    private BluetoothGattCharacteristic writeCodeChar;
    private boolean closeGattConnectionFlag;
    private static String checkDeviceAddress = "";
    private static int transmittingStatus = -1;

    /**
     * Final without an initializer, so it is fixed per instance by the constructor and cannot
     * change during an update.
     */
    private final int highSpeedSendTimes;

    private boolean progressCdFlag;
    private int progressCdCounter;
    private boolean enteredSetting;

    private int SentZNZZOnFLOW1;
    private boolean SentZNZZOnFLOW2;
    private int FILE_CHECK_RESULT;

    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean OTA_EXIST;
    private boolean THREE_BYTE_EXIST;

    private boolean startCountDownFlag;
    private boolean restartCountDownFlag;

    /******** Progress Bar ********/
    private boolean UpdatingAbortFlag;
    private boolean isServiceDiscover;
    private ProgressBar pgbProgress;
    private ProgressBar pgbLoading;

    private boolean skipOTALoop;
    private boolean ServConnFlag;

    private boolean highSpeedMode;
    private boolean isOTALoop;
    private int threeByteBinSize;
    private Thread tFlowCheckingThread;
    private Thread tResetConnInterval;
    private Thread tRequestOTALoop;
    private int procedureFlowStartNum;
    private boolean SIGNAL_OTA_Update;

    FileWriter flw;
    private int disconnectedCountDownTimer;
    private Thread connectionTimeoutCountDown;
    Handler fstConnHandler;
    Handler hTimeoutChecker;
    Handler hBleSwitchChecker;
    private Thread autoUpdateThread;
    Handler hAutoUpdateProcess;
    Runnable rBleSwitchChecker;

    private boolean CHKPT1_F1_FISRT_CONNECTED;
    private boolean CHKPT2_F1_FIRST_DISCONNECT;
    private boolean CHKPT3_F1_SECOND_CONNECTED;
    private boolean CHKPT4_F1_START_BUTTON;
    private boolean CHKPT5_F1_CUSTOMER_OK;
    private boolean CHKPT6_F1_PRODUCT_OK;
    private boolean CHKPT7_F1_FIRMWARE_OK;
    private boolean CHKPT8_F1_LETS_START;
    private boolean CHKPT9_F1_END_BIN;
    private boolean CHKPT10_F1_SECOND_DISCONNECT;
    private boolean CHKPT11_F1_THIRD_CONNECTED;

    private boolean CHKPT1_F2_FISRT_CONNECTED;
    private boolean CHKPT2_F2_FIRST_DISCONNECT;
    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT4_F2_START_BUTTON;
    private boolean CHKPT5_F2_CUSTOMER_OK;
    private boolean CHKPT6_F2_PRODUCT_OK;
    private boolean CHKPT7_F2_FIRMWARE_OK;
    private boolean CHKPT8_F2_LETS_START;
    private boolean CHKPT9_F2_LIB_END_BIN;
    private boolean CHKPT10_F2_SECOND_DISCONNECT;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT13_F2_THIRD_DISCONNECT;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String TAG = Update.class.getSimpleName();

}

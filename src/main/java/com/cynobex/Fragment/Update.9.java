package com.cynobex.Fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynobex.Ble.BleActionsReceiver;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Fragment that drives the OTA update screen. OTAmode 1 and 3 use a single binary chosen with
 * btnChooseFile; OTAmode 2 uses two, a Lib.bin then an App.bin. Flow 1 is tracked by checkpoints
 * 1-11 and flow 2 by checkpoints 1-14.
 */
public class Update extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener
{
    private static final String TAG = Update.class.getSimpleName();
    private static final byte[] STATUS_0 = {0x01, 0x00};
    private boolean isFirstConnect;
    private boolean bleSwitchStatus;
    private boolean serviceDiscoverCountDownFlag;
    private boolean startUpdatingFlag;
    private boolean closeGattConnectionFlag;
    private boolean onDestroyed;
    private boolean UpdatingAbortFlag;
    private boolean pFSsetted;
    private int timerCounter;
    /**
     * These statics are shared by every instance and readable from other classes; initialVariables
     * resets them along with the instance state.
     */
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static boolean indicateEnabled = false;
    public static procedureStatus proStatus;
    public static boolean RecoverGatt = false;
    public static int OTAmode = 0;
    private ProgressBar pgbProgress;
    private Button btnChooseFile;
    private ImageView imgConnect;
    private File file;
    private byte[] filedata;
    private int FILE_CHECK_RESULT;
    private boolean file1HasBeenSelected;
    private Button btnChooseFile2;
    private File file2;
    private byte[] filedata2;
    private boolean file2HasBeenSelected;
    private Button btnStartUpdate;
    public static TextView tvStatusBar;
    private static String checkDeviceAddress = "";
    private byte[] OTAstatus;
    private BroadcastReceiver bleActionsReceiver;   // broadcast receiver for event of Bluetooth action.
    private static int transmittingStatus = -1;

    // flow 1 check points
    private boolean SentZNZZOnFLOW2;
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
    private int procedureFlowStartNum;
    private List<String> procedureFlowString;
    private Map<Integer, String> procedureFlow; // store the procedure walked through

    // flow 2 check points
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



    /**
     * Restores a previous choice from "<external files dir>/FLOW<OTAmode>_fc<n>.config", whose
     * first line is the binary's path; with OTAmode 2 that gives "FLOW2_fc1.config". 1 restores
     * the first file and 2 the second; any other number does nothing. With no config file only a
     * prompt is shown.
     */
    private void initialChooseFileBtnText(int buttonNumber)
    {
        File pp = getActivity().getBaseContext().getExternalFilesDir(null);
        String settingFileName1 = pp.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc1.config";
        String settingFileName2 = pp.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc2.config";

        File f1 = new File(settingFileName1);
        File f2 = new File(settingFileName2);
        String path1;


        switch (buttonNumber) {
            case 1:
                try
                {
                    if (f1.exists()) {
                        // An empty config gives readLine null, and new File(null) then throws; the
                        // catch below ends the method.
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream(settingFileName1)));
                        path1 = br2.readLine();
                        MainActivity.Log.i(TAG, "f1 exists: " + path1);
                        // A final copy is needed because the Runnable captures it.
                        final String tmp = path1;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // In OTAmode 2 the first slot holds the Lib.bin, shown on
                                // btnChooseFile2.
                                if (OTAmode == 1 || OTAmode == 3)
                                    btnChooseFile.setText("File Name:" + tmp);
                                else if (OTAmode == 2)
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
                            // space gives 59. The data must hold at least 20 bytes for this cut.
                            MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + sb.toString().substring(0, 59));
                        }
                        br2.close();
                        // Posted after file and filedata are assigned, so the check runs on the UI
                        // thread with the loaded data.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OTAmode == 1 || OTAmode == 3) {
                                    checkFile(file, filedata);
                                    // FILE_CHECK_RESULT is read right after checkFile on the same
                                    // thread. A nonzero value disables start; success never
                                    // re-enables it here.
                                    if (FILE_CHECK_RESULT != 0) {
                                        btnStartUpdate.setEnabled(false);
                                        btnChooseFile.setBackgroundColor(Color.RED);
                                    } else
                                        btnChooseFile.setBackgroundResource(R.drawable.border);
                                }
                                else if (OTAmode == 2) {
                                    checkFile(file, filedata);
                                    if (FILE_CHECK_RESULT != 0) {
                                        btnStartUpdate.setEnabled(false);
                                        btnChooseFile2.setBackgroundColor(Color.RED);
                                    } else
                                        btnChooseFile2.setBackgroundResource(R.drawable.border);
                                }
                            }
                        });
                    } else {
                        if (OTAmode == 1 || OTAmode == 3) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnChooseFile.setText("Select a file" + " / " + "File Name:");
                                }
                            });
                        }
                        else if (OTAmode == 2) {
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
                    // Read and parse errors are only logged; the button text may already show the
                    // new name.
                    e.printStackTrace();
                }
                break;

            case 2:
                try
                {
                    if (f2.exists()) {
                        // As in case 1, an empty config makes new File(null) throw, caught below.
                        BufferedReader br3 = new BufferedReader(new InputStreamReader(new FileInputStream(settingFileName2)));
                        path1 = br3.readLine();
                        MainActivity.Log.i(TAG, "f2 exists: " + path1);
                        final String tmp = path1;
                        // Unlike case 1, case 2 sets views directly, so it must be called on the
                        // UI thread.
                        btnChooseFile.setText("File Name:" + tmp);
                        file2 = new File(path1);
                        filedata2 = read(file2);
                        if (filedata2 != null && filedata2.length > 0) {
                            StringBuilder sb = new StringBuilder(filedata2.length);
                            for (byte b : filedata2) {
                                sb.append(String.format("%02X ", b));
                            }
                            // Logs the first 16 bytes: 16 × 3 chars minus the trailing space is
                            // 47, so the data needs at least 16 bytes.
                            MainActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " " + sb.toString().substring(0, 47));
                        }
                        br3.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 checkFile(file2, filedata2);
                                 if (FILE_CHECK_RESULT != 0) {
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

    private void initialVariables() {

        UpdateDone = 0;
        OneBinUpdateDone = 0;
        ThreeByteUpdateDone = 0;
        // Assigns the shared array itself, not a copy; writing into OTAstatus also changes
        // STATUS_0.
        OTAstatus = STATUS_0;
        // After this reset, OTAmode 0 matches no branch in initialChooseFileBtnText, so no button
        // text changes there.
        OTAmode = 0;
        FILE_CHECK_RESULT = 0;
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

    private void printFlow1ProcedureResult() {
        // Keys run 1..n because taggingPoints starts at procedureFlowStartNum 1, hence get(i+1).
        // This holds only while the map and the counter are reset together.
        for (int i = 0; i < procedureFlow.size(); i++) {
            MainActivity.Log.i(TAG, "[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }

    }

    private void initialFlow1CheckPoints() {

        CHKPT1_F1_FISRT_CONNECTED = false;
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
        // Counter and map are reset as a pair, so tags restart at key 1.
        procedureFlowStartNum = 1;
        procedureFlow.clear();

    }

    private void printFlow2ProcedureResult() {
        for (int i = 0; i < procedureFlow.size(); i++) {
            MainActivity.Log.i(TAG, "[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }
    }


    private void initialFlow2CheckPoints() {

        CHKPT1_F2_FISRT_CONNECTED = false;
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

    private void taggingPoints(String point) {

        // Each tag takes the next key, so the map keeps the order in which points were reached.
        procedureFlow.put(procedureFlowStartNum, point);
        procedureFlowStartNum++;


    }

    public static String getTransmittingStatus() {

        // proStatus must be set first; a switch on a null enum throws NullPointerException.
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
                // States not listed show as an empty string.
                return "";
        }
    }

    private void initialProcedureTagFlow1() {
        // The list starts at checkpoint 2 and is appended without clearing, so a second call
        // duplicates every entry.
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

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appends to the current text, so repeated errors pile up as extra lines.
                tvStatusBar.setText(tvStatusBar.getText() + "\n" + "Wrong procedure!! error code: [" + errorCode + "]");
            }
        });
    }

    /**
     * reset the screen to the disconnected state and bind the BLE service again.
     */
    private void recoverScreen() {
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
        // BIND_AUTO_CREATE starts the service if needed; this fragment is the ServiceConnection
        // that receives the binding callbacks.
        getActivity().bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }


    private NotificationManager manager;
    private Bitmap largeIcon;
    private Intent notificationIntent;
    private PendingIntent contentIntent;
    private NotificationCompat.Builder builder;
    private void initialNotification() {

        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Decoded once here and reused by later notifications.
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
        // set PendingIntent and bind Activity
        notificationIntent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and removes activities above it instead
        // of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Stored as a long, so the reader must use getLongExtra; an int extra would not match.
        notificationIntent.putExtra("MainPageDelay", (long) 2);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set NotificationBuilder
        builder = new NotificationCompat.Builder(getActivity().getBaseContext());
        // The timestamp is taken once at setup; notifications built from this builder keep it
        // unless setWhen is called again.
        builder.setSmallIcon(R.drawable.logo32).setWhen(System.currentTimeMillis());

    }


}

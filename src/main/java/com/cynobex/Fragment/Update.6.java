package com.cynobex.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.CallBack;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.FileChooser.FileChooser;
import com.cynobex.FileChooser.FileChooser2;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import com.cynobex.Uuid;
import com.cynobex.UuidManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Fragment that drives an over-the-air update through the OTA GATT service. It reacts to BLE
 * service events, holds the service connection and handles clicks from the enable-update dialog.
 */
public class Update extends Fragment implements BleServiceListener,ServiceConnection,EnableUpdateDialog.onClickListener {
    public static procedureStatus proStatus;
    private static final String TAG = Update.class.getSimpleName();//get the name of the file(class)
    private static final UUID UUID_OTA =  UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");//OTA Service ID
    private static final UUID UUID_OTA_DATA =  UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");//OTA data ID
    private static final UUID UUID_OTA_CMD =  UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");//OTA command ID
    /**
     * Two-byte status values. They are compared by content with Arrays.equals against OTAstatus or
     * a reported status, never by reference.
     */
    private static final byte[] STATUS_0 = {(byte)0x01,(byte)0x00};
    private static final byte[] STATUS_1 = {(byte)0x02,(byte)0x00};
    private static final byte[] STATUS_2 = {(byte)0x02,(byte)0x01};
    /**
     * These are static, so they are shared by every instance of this fragment and outlive any one
     * of them.
     */
    public static int UpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static int OTAmode = 0;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean UpdatingAbortFlag;
    private BleService bleService;
    public static TextView tvStatusBar;
    private File file,file2;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;
    private ProgressBar pgbLoading;
    private ProgressBar pgbProgress;
    private TextView tvPercent;
    private byte[] OTAstatus;
    private byte[] currentAddress;
    private byte[] filedata,filedata2;
    private static int transmittingStatus = -1;
    private boolean startUpdatingFlag;
    private BluetoothGattCharacteristic cmdChar,writeCodeChar;
    private boolean SentZNZZOnFLOW2;
    private int SentZNZZOnFLOW1;
    private Thread tRequestOTALoop;
    private TextView cdProgress;
    private boolean progressCdFlag;
    private View viewMainView;
    private String CodeType;
    private PendingIntent contentIntent;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private boolean pauseUpdating;
    private TextView tvService,tvResp,tvWrite;
    /**
     * Applies a reported status to the UI. It does nothing if the fragment is detached, and all
     * work runs on the UI thread.
     */
    private void SecAction(final byte[] status){

        if(getActivity()==null)return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners are rebound on every call. The first button opens FileChooser2 with
                // request code 1, and the second opens FileChooser with request code 0.
                btnChooseFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), FileChooser2.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".bin");extensions.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension2",extensions);
                        startActivityForResult(intent, 1);
                    }
                });

                btnChooseFile2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), FileChooser.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".bin");extensions.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension",extensions);
                        startActivityForResult(intent, 0);
                    }
                });
                btnChooseFile2.setVisibility(View.VISIBLE);

                if (Arrays.equals(status, STATUS_0)){
                    // Success path for STATUS_0 after a finished update. UpdateDone is reset to 0
                    // only when the dialog is shown; after a notification it stays 1.
                    if(UpdateDone==1){
                        startUpdatingFlag = false;
                        btnStartUpdate.setEnabled(true);
                        btnChooseFile.setEnabled(true);
                        btnChooseFile2.setEnabled(true);
                        tvStatusBar.setText(R.string.update_successfully);
                        // While the fragment is paused, a dialog cannot be shown reliably, so
                        // success is posted as a notification instead.
                        if (!pauseUpdating) {
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    // Closing the success dialog leaves this screen.
                                    getActivity().onBackPressed();
                                }
                            },R.string.update_successfully,false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                            UpdateDone = 0;
                        } else {
                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                    .setContentText(getResources().getText(R.string.update_successfully))
                                    .setContentIntent(contentIntent);
                            Notification notification = builder.build();
                            // Assigning the flags replaces any set by the builder, so the
                            // notification clears when tapped.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            // A fixed id of 1 means a later success notification replaces the
                            // earlier one.
                            manager.notify(1,notification);
                        }
                        endTag();
                        initialFlow2CheckPoints();
                    }
                    // A STATUS_0 report with no finished update while a file is already chosen is
                    // treated as an incomplete update.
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

                if(Arrays.equals(status,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)){

                    if(Arrays.equals(status,STATUS_1)){
                        // Continuing needs both files. Otherwise the texts are reset, both
                        // choosers are locked and an abort dialog is shown.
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
     * Does nothing visible unless the 3-byte update has finished. The counter is reset only when
     * the dialog path runs.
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
    private void showOTAuUID() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the short form of each UUID is shown. For example, "0000feba-0000-..."
                // split on "-" gives "0000feba", and substring(4) leaves "feba".
                tvService.setText("OTA Service ID:" + UUID_OTA.toString().split("-")[0].substring(4));
                tvResp.setText("OTA_CMD ID:" + UUID_OTA_CMD.toString().split("-")[0].substring(4));
                tvWrite.setText("OTA_DATA ID:" + UUID_OTA_DATA.toString().split("-")[0].substring(4));

                // The start button is enabled here only when OTAstatus equals STATUS_0.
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
     * Decides the next step from OTAstatus, OTAmode and which files are chosen. The blocks are
     * separate ifs, so several can run in one call.
     */
    public void autoUpdate() {

        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && file1HasBeenSelected && file2HasBeenSelected) {
            // In STATUS_2 the second file replaces file and filedata, so checkFile and the
            // transfer both use it. The earlier reference to the first file is not kept.
            if (Arrays.equals(OTAstatus,STATUS_2)){
                file = file2;
                filedata = filedata2;
            }
            checkFile(file,filedata);
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            cmdChar = service.getCharacteristic(UUID_OTA_CMD);
            // Transfer state and procedure stage are set before the command is written, so any
            // reply to the write already finds them in place.
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            byte[] myValue = Utils.Request_Customer_Version();
            cmdChar.setValue(myValue);
            // The write result is only logged. A failed first write does not stop the procedure or
            // change proStatus.
            boolean firstCmd = bleService.getBleManager().writeCharacteristic(cmdChar);
            if (firstCmd) {
                MainActivity.Log.i(TAG, "Write first command: successful");
            } else MainActivity.Log.i(TAG, "Write first command: failed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.Log.i(TAG, "Set sprogress");
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    // Integer percentage of the bar. For example, progress 1 of max 200 gives
                    // 0.005 * 100 = 0.5, which truncates to "0%".
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                    // Fresh three-byte address, all zeros, for the new transfer.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    btnStartUpdate.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }else if((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && !file1HasBeenSelected && !file2HasBeenSelected){


            MainActivity.Log.i(TAG,"Program will resend 0x0900 first");
            // Set only when OTAstatus is STATUS_1 or STATUS_2 and neither file has been chosen;
            // the choosers are unlocked so files can be picked.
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
        // The default of 2 applies when the flag was never stored. With that value neither FLOW1
        // branch runs.
        SentZNZZOnFLOW1 = MainActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag),2);
        if(OTAmode == 1 && SentZNZZOnFLOW1 == 0 && !UpdatingAbortFlag) {
            MainActivity.Log.i(TAG, "Initialize FLOW1 and send disconnect request after 1 sec.");
            // The flag moves from 0 to 1 and is committed synchronously before the timer starts. A
            // later autoUpdate then takes the second FLOW1 branch instead of repeating the
            // disconnect request.
            MainActivity.editor.putInt(getString(R.string.first_disconnect_flag), 1);
            MainActivity.editor.commit();
                           proStatus = procedureStatus.FirstOTALoopCheck;

            // After one second, onFinish posts tRequestOTALoop to a Handler. Handler.post only
            // calls the thread's run() on this looper; it does not start a new thread.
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

        }else if(OTAmode == 1 && SentZNZZOnFLOW1 == 1){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }

            });

        }
        MainActivity.Log.i(TAG,"OTAmode: "+OTAmode+", file1HasBeenSelected: "+file1HasBeenSelected);
        // This block does not depend on the branches above. It runs whenever OTAmode is 1 and the
        // first file is chosen, and it clears the abort flag before resending the first command.
        if(OTAmode == 1 && file1HasBeenSelected){
            MainActivity.Log.i(TAG,"Updating has aborted, retry again.");
            UpdatingAbortFlag = false;
            checkFile(file,filedata);
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
            cmdChar = service.getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            byte[] myValue = Utils.Request_Customer_Version();
            cmdChar.setValue(myValue);
            boolean firstCmd = bleService.getBleManager().writeCharacteristic(cmdChar);
            if (firstCmd) {
                MainActivity.Log.i(TAG, "Write first command: successful");
            } else MainActivity.Log.i(TAG, "Write first command: failed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    btnStartUpdate.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }
        // OTAmode 3 uses the UUID set from UuidManager rather than the fixed OTA UUIDs, and both
        // choosers are locked during the update.
        if(OTAmode == 3 && file1HasBeenSelected){
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);
            MainActivity.Log.i(TAG,"Device is 3bytes or 7bytes");
            UuidManager uuidManager = new UuidManager(getActivity());
            Uuid uuid = uuidManager.get();
            BluetoothGattService service = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
            writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
            // CodeType picks the start request format: the 3-byte command for
            // "00000000"/"00000001" and the 7-byte command for "00000100"/"00000101".
            if(CodeType.equals("00000000")||CodeType.equals("00000001")) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
            }else if(CodeType.equals("00000100")||CodeType.equals("00000101")){
                // The 7-byte request is built from the first four bytes of the file, with bytes 1
                // and 2 passed as the code size. It therefore needs filedata to hold at least four
                // bytes.
                byte[] code_size = new byte[]{ filedata[1], filedata[2]};
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],code_size,filedata[3]));
            }
            // A no-response write, so completion is reported through the response indication
            // rather than a write acknowledgement.
            writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);//no response
            BluetoothGattCharacteristic respChar = service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
            // start writing the code request once the response indication is enabled
            bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                      // The stage changes only once the indication descriptor callback fires,
                      // right before the code request is written.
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
        pauseUpdating = true;
    }
}

package com.cynobex.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;
import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.Ble.BleManager;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;

/**
 * tvStatusBar and UpdateDone are static and outlive any single instance of this fragment.
 */
public class Update extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener
{
    public static TextView tvStatusBar;

    private static final String TAG = Update.class.getSimpleName();

    private BleService bleService;

    private NotificationCompat.Builder builder;

    private NotificationManager manager;

    private String deviceAddress;


    private boolean startCountDownFlag;
    private boolean onDestroyed;
    private boolean restartCountDownFlag = false;

    private boolean pauseUpdating = false;

    private int disconnectedCountDownTimer = 0;

    /**
     * Static, so it is shared by every instance and read by the timeout paths below.
     */
    public static int UpdateDone = 0;

    private int resetBTtrigger = 0;

    public CountDownTimer firstScanAndReconnect;

    private void firstReConnectionGo()
    {


        // Polls about every two seconds for up to 29 seconds. The timer is only built here; it
        // does nothing until start() is called on it.
        firstScanAndReconnect = new CountDownTimer(29 * 1000, 2000)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {
                String connectedAddress = bleService.getBleManager().getConnectedDeviceAddress();

                // Integer division turns the remaining time into ticks left, e.g. 27000 / 2000
                // logs 13.
                MainActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));
                MainActivity.Log.i(TAG, "Target MAC: " + connectedAddress + "\n" +
                        "Scanned MAC: " + BleDevicesList.getScannedDeviceListString());


                boolean deviceFindOut = BleDevicesList.matchConnectedDeviceInNewList(connectedAddress);

                // The 0 and 1 here match the values of BluetoothProfile.STATE_DISCONNECTED and
                // STATE_CONNECTING. A connect is only issued when the device shows up in the new
                // scan list while nothing is connecting.
                if (BleManager.connectionState == 0 && deviceFindOut)
                {
                    if (!onDestroyed)
                    {
                        // The scan is stopped before the connect is queued, so scanning does not
                        // go on once the target is seen.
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
                else if (BleManager.connectionState == 1 && deviceFindOut)
                {
                    MainActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
                    if (BleDevicesScanner.isScanning) BleDevicesList.scanner.stop();
                }


                // This is a separate if rather than an else branch, so it is checked after either
                // branch above on the same tick.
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
                // Nothing is reported if the fragment is gone or the link came up. The scan is
                // still stopped at the end in every case.
                if (!onDestroyed && BleManager.connectionState != BluetoothProfile.STATE_CONNECTED)
                {
                    switch (BleManager.connectionState)

                    {
                        case 0:

                            startCountDownFlag = false;

                            // UpdateDone == 1 selects the scan_timeout_reset_bt text and trigger
                            // 1. Any other value selects scan_timeout_unsucc_reset_bt and trigger
                            // 2.
                            if (UpdateDone == 1)
                            {

                                // While not paused, a dialog is shown and dismissing it disables
                                // the Bluetooth adapter. While paused, a notification is posted
                                // instead and the adapter is left alone.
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
                                    // Assigning rather than OR-ing replaces any flags the builder
                                    // put on the notification.
                                    notification.flags = Notification.FLAG_AUTO_CANCEL; // Auto cancel after be clicked
                                    // Every timeout path posts with id 1, so a later notice
                                    // replaces the earlier one instead of stacking.
                                    manager.notify(1, notification);

                                    // Stays 0 until a paused timeout records which message case
                                    // applied.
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


                        case 1:
                            // Still connecting when time ran out, so one more 29 second wait is
                            // granted before giving up. restartCountDownFlag stays true for that
                            // wait.
                            restartCountDownFlag = true;

                            disconnectedCountDownTimer = 0;

                            // The TextView is updated on the UI thread. tvStatusBar is static and
                            // must already be set.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    tvStatusBar.setText("Device found, waiting for connect to device.");

                                }
                            });


                            // The interval equals the duration, so onTick fires only once, at
                            // start, and is left empty. Only onFinish matters.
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

                                    // Connection state is read again, since it may have changed
                                    // during the extra wait. The messages and triggers follow the
                                    // same rules as the first timeout.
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


                // The scan is stopped on every finish, including when destroyed or already
                // connected.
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
        // Layout: bytes 0-3 header, 4-7 Customer, 8-11 Product, 12-15 Version, 16 bytes in all.
        // Each argument needs at least four elements or an ArrayIndexOutOfBoundsException is
        // thrown; extra elements are ignored. A new array is built on every call.
        final byte SIGNAL_VERSION_CHECK_MASTER[]= { 0x50,0x61,0x73,0x73,Customer[0],Customer[1],Customer[2], Customer[3],Product[0],Product[1],Product[2],Product[3],Version[0],Version[1],Version[2],Version[3]};

        return SIGNAL_VERSION_CHECK_MASTER;
    }
}

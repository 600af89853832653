/*
 * Lists bonded Bluetooth devices plus devices found by a timed LE scan, and opens UpdateActivity
 * for the device the user taps. onCreate checks Bluetooth and BLE support, registers an ACL
 * connection receiver and builds the scanner. The scanner's callback feeds the list adapter and a
 * static list of every device seen. onResume wires the scan button, which toggles scanning and
 * runs a countdown that animates a status image. Public static fields hold connection and
 * recording state beyond one fragment instance. The options menu resets the Bluetooth adapter and
 * starts or stops log recording.
 */
package com.cynobex.Fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynobex.Adapter.BleDevicesAdapter;
import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.Ble.BleUtils;
import com.cynobex.Dialog.EnableBluetoothDialog;
import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.Log.BleLogMonitor;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.UpdateActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A fragment listing bonded and scanned Bluetooth devices.
 */
public class BleDevicesList extends ListFragment implements EnableBluetoothDialog.onClickListener {
    private static final String TAG = BleDevicesList.class.getSimpleName();
    private static final long SCAN_PERIOD = 500;
    /**
     * Length in milliseconds of a scan started by the button; with the 200 ms tick below, that is
     * about 70 ticks before onFinish stops the scan.
     */
    public static final long scanTime = 14000;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set true by every ACL connect broadcast and false by every ACL disconnect, whichever device
     * sent it, not only the tapped one.
     */
    public static boolean pairedHIDModeConnected = false;

    private BleDevicesAdapter leDeviceListAdapter;
    /**
     * Created in onCreate only when an adapter exists, so it stays null otherwise; onPause and the
     * countdown's onFinish check for that.
     */
    public static BleDevicesScanner scanner;
    /**
     * The device last tapped in the list, stored before UpdateActivity starts.
     */
    public static BluetoothDevice bleDevice;

    public static final int UNKNOWN_CONNECTION_MODE = -1;
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    public static final int PAIRED_HID_CONNECTION_MODE = 2;
    /**
     * Reset to UNKNOWN on each list tap and set to NORMAL at once for a device with no bond.
     * Otherwise the receiver may later set PAIRED_HID.
     */
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;

    private boolean connectionModeCheckingSkipper = false;
    /**
     * Refilled from getBondedDevices each time the button starts a scan.
     */
    public static Set<BluetoothDevice> pairedDevices;

    private CountDownTimer scanCountDown;
    private Button scanButton;
    private ImageView statusImgView;
    private MenuItem logRecordingOpen;
    private MenuItem logRecordingClose;
    /**
     * False while recording was started from the menu; onListItemClick checks it to start
     * recording through ble as well.
     */
    public static boolean logClosed = true;
    private TextView devicesnumber;
    /**
     * Set in onDetach so that the reset countdown doesn't start the success-dialog thread after
     * the fragment has left its activity.
     */
    private boolean onDetached = false;
    /**
     * Each distinct device the scan callback has reported. Starting a new scan doesn't empty it;
     * only clearReconnDeviceList does, so it grows across scans. Bonded devices added by the
     * button are not put here.
     */
    private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();
    private static BleLogMonitor ble = new BleLogMonitor();

    public static boolean isPaired = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * reset thread's message is handled there. That is where the dialog can be shown.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:

                    break;
                // Posted only by the reset thread, after the adapter came back on within the
                // countdown.
                case 1:
                    ErrorDialog.newInstance(
                        new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {

                            }
                        }, R.string.dialog_reset_bluetooth_successfully, true)
                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Registered in onCreate only for the three ACL actions, when Bluetooth and BLE are present,
     * and unregistered in onDetach.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is read before branching because both the connect and disconnect
            // branches use it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG, "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Decides PAIRED_HID only while the mode is still unknown after a tap of a bonded
                // device. MainActivity.enterOnce, which the tap resets to 0, must also be above 1.
                // For example, a connect arriving while enterOnce is still 0 or 1 leaves the mode
                // unknown.
                if(CONNECTION_MODE == UNKNOWN_CONNECTION_MODE && MainActivity.enterOnce > 1){
                    CONNECTION_MODE = PAIRED_HID_CONNECTION_MODE;
                    MainActivity.Log.i(TAG, "The result of first checking connection mode: " + CONNECTION_MODE);
                }

                pairedHIDModeConnected = true;
                Log.i(TAG, "Device is now connected. Device name: " + device.getName());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.i(TAG, "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                MainActivity.Log.i(TAG, "Bond state: " + String.valueOf(device.getBondState()));
                pairedHIDModeConnected = false;
                Log.i(TAG, "Device has disconnected");
            }
        }
    };


    public static BleDevicesList newInstance() {
        return new BleDevicesList();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BleDevicesList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainActivity.Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Status 1 and 2 only show an error dialog and leave the adapter, scanner and list adapter
        // unset; any other value continues to the setup below.
        int status = BleUtils.getBleStatus(getActivity().getBaseContext());
        switch (status) {
            case 1:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.dialog_error_no_bluetooth, true)
                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                break;
            case 2:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.dialog_error_no_ble, true)
                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                break;
            default:
                // adapter will be null if no bluetooth on device
                bluetoothAdapter = BleUtils.getBluetoothAdapter(getActivity().getBaseContext());
                // register the ACL connection receiver
                IntentFilter bluetoothConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
                IntentFilter bluetoothDisconnectRequest = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
                IntentFilter bluetoothDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                getActivity().registerReceiver(mReceiver, bluetoothConnected);
                getActivity().registerReceiver(mReceiver, bluetoothDisconnectRequest);
                getActivity().registerReceiver(mReceiver, bluetoothDisconnected);
                // Without an adapter neither the scanner nor the list adapter is built, and
                // onResume then skips all its setup.
                if (bluetoothAdapter == null) {
                    break;
                }

                // Each result updates the device's entry and RSSI in the list adapter, records the
                // device once in the static list, and refreshes the count label.
                scanner = new BleDevicesScanner(bluetoothAdapter, new BluetoothAdapter.LeScanCallback() {

                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        leDeviceListAdapter.addDevice(device, rssi);
                        // BluetoothDevice equality compares addresses, so a device seen again in a
                        // later scan is not added twice.
                        if (reconnectedDeviceList.contains(device) == false)
                            reconnectedDeviceList.add(device);
                        leDeviceListAdapter.notifyDataSetChanged();
                        devicesnumber.setText(getListAdapter().getCount() + " devices");
                    }
                });
                scanner.setScanPeriod(SCAN_PERIOD);
                // Runs only after the scanner exists, so a list adapter exists whenever a scan can
                // deliver results.
                init();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_ble_device_list, container, false);
        scanButton = view.findViewById(R.id.scan);
        statusImgView = view.findViewById(R.id.status);
        // Hidden until a scan runs; the button and countdown switch it on and off.
        statusImgView.setVisibility(View.INVISIBLE);
        devicesnumber = view.findViewById(R.id.device_number);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bluetoothAdapter != null) {
            // An empty string means no address is recorded; any other address is looked up and
            // only logged.
            String deviceAddrWhichHadConnected = Update.getTheDeviceAddrWhichHadConnected();

            if(deviceAddrWhichHadConnected.equals("") == false){
                BluetoothDevice RemoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddrWhichHadConnected);


                if(RemoteDevice != null) {
                    MainActivity.Log.i(TAG, "The address of last connected device: " + RemoteDevice.getAddress());
                    MainActivity.Log.i(TAG, "Bond state: " + String.valueOf(RemoteDevice.getBondState()));
                }
                else{
                    MainActivity.Log.i(TAG, "The address of last connected device: not yet connected");
                }
            }

            if (!bluetoothAdapter.isEnabled()) {
                android.app.Fragment enableBluetoothDialog = getActivity().getFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG);
                // Checked by tag so that resuming again while the dialog is already showing
                // doesn't stack a second copy.
                if (enableBluetoothDialog == null) {
                    EnableBluetoothDialog.newInstance(this).show(getActivity().getFragmentManager(), EnableBluetoothDialog.TAG);
                }
            }
            final int[] imgArray = { R.drawable.advertising_v02_state1, R.drawable.advertising_v02_state2, R.drawable.advertising_v02_state3 };
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Decodes each frame at a quarter of its width and height, a sixteenth of the pixels,
            // since it only fills a small status icon.
            options.inSampleSize = 4;
            final Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), imgArray[0], options);
            Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), imgArray[1], options);
            Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(), imgArray[2], options);
            final Drawable[] drawables = new Drawable[]{
                    new BitmapDrawable(Resources.getSystem(), bitmap1),
                    new BitmapDrawable(Resources.getSystem(), bitmap2),
                    new BitmapDrawable(Resources.getSystem(), bitmap3)
            };

            // The listener is replaced on every resume. The scanner's static isScanning flag
            // chooses between stopping and starting.
            scanButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (BleDevicesScanner.isScanning) {
                        if (scanCountDown != null) {
                            scanCountDown.cancel();
                            scanCountDown = null;
                        }
                        scanner.stop();
                        scanButton.setText("Scan");
                        statusImgView.setVisibility(View.INVISIBLE);

                        for (BluetoothDevice device : leDeviceListAdapter.returnDevices()) {
                            bluetoothAdapter.getRemoteDevice(device.getAddress());
                        }
                    } else {
                        // A new scan first empties the list and adds bonded devices with an RSSI
                        // of 0, so they show before any LE result arrives.
                        leDeviceListAdapter.clear();
                        leDeviceListAdapter.notifyDataSetChanged();

                        pairedDevices = bluetoothAdapter.getBondedDevices();
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                leDeviceListAdapter.addDevice(device, 0);
                                BluetoothDevice ConnectingDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
                                MainActivity.Log.i(TAG, "Name: " + ConnectingDevice.getName() + ", Address: " + ConnectingDevice.getAddress());
                            }
                        }
                        devicesnumber.setText(getListAdapter().getCount() + " devices");
                        scanner.start();
                        scanButton.setText("Stop");
                        statusImgView.setVisibility(View.VISIBLE);
                        // A timer left from a scan that a pause stopped would end this one early.
                        if (scanCountDown != null) scanCountDown.cancel();
                        // Ticks every 200 ms and cycles the frame index 1, 2, 0, 1 and so on. The
                        // first tick shows frame 1, and the third wraps back to frame 0.
                        scanCountDown = new CountDownTimer(scanTime, 200) {
                            int i = 0;

                            public void onTick(long millisUntilFinished) {
                                i++;
                                if (i > 2) {
                                    i = 0;
                                }
                                // Skips drawing once the view is gone, as the timer can outlive
                                // it.
                                if (getView() != null)
                                    statusImgView.setImageDrawable(drawables[i]);
                            }

                            // Also runs after onPause has already stopped the scan, and then only
                            // resets the button text and hides the image.
                            public void onFinish() {
                                if (scanner != null)
                                    scanner.stop();
                                scanButton.setText("Scan");
                                statusImgView.setVisibility(View.INVISIBLE);
                            }
                        }.start();
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning whenever the fragment leaves the foreground; the button can start a new
        // scan after the next resume.
        if (scanner != null) {
            scanner.stop();
        }

    }

    @Override
    public void onDetach() {
        MainActivity.Log.i(TAG, "onDetach()");
        super.onDetach();
        // onCreate registers the receiver only on the path that sets the adapter.
        if (bluetoothAdapter != null) getActivity().unregisterReceiver(mReceiver);
        onDetached = true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static void setDelayAndScan(final long delayTime, BluetoothDevice device){
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Built for every item but used only by the two recording cases, to start or stop the same
        // service.
        Intent intent = new Intent(getActivity(), BleLogMonitor.class);
        switch (id) {
            case R.id.action_settings:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.dialog_version, true)
                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return true;
            case R.id.reset_bluetooth:
                // Without Bluetooth or BLE there is no adapter to reset.
                if (bluetoothAdapter == null) return true;
                MainActivity.Log.i(TAG, "Reset bluetooth switch.");
                // Turns Bluetooth off, then the countdown below calls enable on each tick. A 3000
                // ms timer with a 600 ms tick calls it about five times before onFinish checks the
                // result.
                boolean offResult = bluetoothAdapter.disable();
                MainActivity.Log.i(TAG, "Off result: " + offResult);
                final Thread mthread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                });
                Toast.makeText(getActivity().getBaseContext(), "Bluetooth Resetting, please wait for 3 seconds.", Toast.LENGTH_SHORT).show();

                new CountDownTimer(3000, 600) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(!bluetoothAdapter.isEnabled())
                            MainActivity.Log.i(TAG, "Try to open bluetooth...");
                        bluetoothAdapter.enable();
                    }

                    @Override
                    public void onFinish() {
                        MainActivity.Log.i(TAG, "On result: " + bluetoothAdapter.isEnabled());
                        if(bluetoothAdapter.isEnabled()){
                            // The success dialog goes through the handler thread only while the
                            // fragment is still attached. If the adapter is still off, a red toast
                            // reports the failure instead.
                            if(onDetached == false)
                                mthread.start();
                        }
                        else{
                            Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.reset_bt_still_fail, Toast.LENGTH_LONG);
                            TextView message = toast.getView().findViewById(android.R.id.message);
                            message.setTextColor(Color.RED);
                            toast.show();
                        }
                    }
                }.start();
                return true;
            case R.id.logcat_recording:
                logClosed = false;
                // Names the log file after the current time, down to the second, so each recording
                // gets its own file.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                final Date currentDate = new Date();
                String namingLog = sdf.format(currentDate);
                MainActivity.Log.setSwitchFlag(true);
                MainActivity.Log.setFileName(namingLog);

                // Clear the logcat buffer before recording
                try {
                    new ProcessBuilder()
                            .command("logcat", "-c")
                            .redirectErrorStream(true)
                            .start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getActivity().getBaseContext().startService(intent);
                MainActivity.Log.i(TAG, "start log-recording, version: "+getResources().getText(R.string.dialog_version));
                // Unlike the first two cases, recording cases fall through to the superclass,
                // whose result is returned.
                break;
            case R.id.stop_recording:
                logClosed = true;
                MainActivity.Log.setSwitchFlag(false);
                MainActivity.Log.closeFile();
                getActivity().getBaseContext().stopService(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Builds the list adapter only once, so a later call keeps the existing list.
        if (leDeviceListAdapter == null) {
            leDeviceListAdapter = new BleDevicesAdapter(getActivity()
                    .getBaseContext());
            setListAdapter(leDeviceListAdapter);
        }
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = leDeviceListAdapter.getDevice(position);
        // A position with no device is ignored, so no state below changes.
        if (device == null) return;
        bleDevice = device;
        isPaired = false;
        CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            CONNECTION_MODE = NORMAL_CONNECTION_MODE;
        }
        leDeviceListAdapter.clear();
        leDeviceListAdapter.notifyDataSetChanged();
        MainActivity.Log.i(TAG, "logClosed: " + logClosed);
        // When menu recording is on, each tap clears the logcat buffer and starts a new
        // timestamped recording through ble.
        if(!logClosed) {
            try {
                Runtime.getRuntime().exec("logcat -c");//clear the record before starting record
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainActivity.Log.i(TAG, "Start logcat recording.");
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            final Date currentDate = new Date();
            String namingLog = sdf.format(currentDate);
            ble.setFileName(namingLog);
            ble.setStartRecordingFlag(true);
        }

        // Resets five stored ints to 0, committing after each. Any exception from the editor is
        // printed, and the tap still goes on to open UpdateActivity.
        try {
            MainActivity.editor.putInt(getString(R.string.setting_modified), 0);
            MainActivity.editor.commit();
            MainActivity.editor.putInt(getString(R.string.updating_result), 0);
            MainActivity.editor.commit();
            MainActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
            MainActivity.editor.commit();
            MainActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
            MainActivity.editor.commit();
            MainActivity.editor.putInt(getString(R.string.first_connect_flag), 0);
            MainActivity.editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.enterOnce = 0;
        final Intent intent = new Intent(getActivity(), UpdateActivity.class);
        intent.putExtra("DEVICE_NAME", device.getName());
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        startActivity(intent);

    }

    /**
     * Called from the enable dialog, which onResume shows only when an adapter exists.
     */
    public void onEnableBluetooth() {
        MainActivity.Log.i(TAG, "enable bluetooth");
        bluetoothAdapter.enable();
    }

    /**
     * Declining to enable Bluetooth closes the host activity.
     */
    @Override
    public void onCancel() {
        getActivity().finish();
    }

    /**
     * Calls BluetoothDevice's hidden removeBond method by reflection, since the public SDK doesn't
     * expose it. Any failure, including a missing method, is only printed.
     */
    public static void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        logRecordingOpen = menu.findItem(R.id.logcat_recording);
        logRecordingClose = menu.findItem(R.id.stop_recording);

        // Shows the start item when the log service isn't running and the stop item when it is, so
        // only one of the two is visible.
        if(BleLogMonitor.isServiceRunning(getActivity().getBaseContext(), BleLogMonitor.class.getName()) == false)
        {
            logRecordingOpen.setVisible(true);
            logRecordingClose.setVisible(false);
        }
        else
        {
            logRecordingClose.setVisible(true);
            logRecordingOpen.setVisible(false);
        }
    }
    
    public static void clearReconnDeviceList(){
        reconnectedDeviceList.clear();
    }

    /**
     * Compares each seen device's address to the target by exact string match. It returns true if
     * any matches and checks the whole list even after a match.
     */
    public static boolean matchConnectedDeviceInNewList(String TargetAddress){
        boolean success = false;
        for(int i=0 ; i<reconnectedDeviceList.size();i++){
            BluetoothDevice aDevice = reconnectedDeviceList.get(i);
            if(aDevice.getAddress().equals(TargetAddress))
                success = true;
        }
        return success;
    }
    
    /**
     * Joins the addresses of every seen device with commas and drops the trailing comma, so two
     * devices give "first,second". It returns an empty string when none has been seen.
     */
    public static String getScannedDeviceListString(){
        String ScannedDevicesDetailList = "";
        for(int i=0; i<reconnectedDeviceList.size();i++){
            ScannedDevicesDetailList = ScannedDevicesDetailList+reconnectedDeviceList.get(i).getAddress()+",";
        }
        if(ScannedDevicesDetailList.length()>0)
            ScannedDevicesDetailList = ScannedDevicesDetailList.substring(0,ScannedDevicesDetailList.length()-1);
        return ScannedDevicesDetailList;
    }
}

/*
 * Owns one BluetoothGatt connection. connect opens or reuses it, and the BluetoothGattCallback
 * turns connection, discovery and change events into broadcasts. The read, write and subscribe
 * methods start GATT operations whose results come back through single callback slots or flags. A
 * connection starts service discovery, and only successful discovery is broadcast, so services are
 * ready after ACTION_GATT_SERVICES_DISCOVERED. onDescriptorWrite is the only place that sets
 * notifyEnableComplete, and resetNotifyEnableCompleteFlag is the only place that clears it. The
 * static connectionState and the static flags in Update are shared with the rest of the app.
 */
package com.cynobex.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.cynobex.CCallBack;
import com.cynobex.CallBack;
import com.cynobex.Fragment.Update;
import com.cynobex.MainActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The GATT client of one device. Connection, discovery and notification events are broadcast from
 * the service's context; the read and write callbacks and the flags are set on the Bluetooth
 * thread that reports them.
 */
public class BleManager {
    private static final String TAG = BleManager.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what turns
     * notifications or indications on at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 0 disconnected, 1 connecting, 2 connected (the BluetoothProfile values).
     */
    public static int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final Context context;
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String deviceAddress;
    /**
     * Holds the raw newState of the last connection callback, including intermediate states.
     * connectionState moves only on connected, disconnected, connect() and setState.
     */
    private int gattState = BluetoothProfile.STATE_DISCONNECTED;
    private CCallBack characteristicReadCallBack;
    private CallBack descriptorReadCallBack;
    private CallBack notifyCallBack;
    /**
     * Volatile because onDescriptorWrite sets it on the Bluetooth callback thread while other
     * threads read it.
     */
    private volatile boolean notifyEnableComplete = false;

    public BleManager(Context context) {
        this.context = context;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Stored before the branch, so intermediate states such as disconnecting are recorded
            // even though nothing is broadcast for them.
            gattState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                MainActivity.Log.i(TAG, "Connected to GATT server.");
                broadcast(new Intent(BleService.ACTION_GATT_CONNECTED));
                // Discovery starts on every connection; its result arrives in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                MainActivity.Log.i(TAG, "Disconnected from GATT server.");
                broadcast(new Intent(BleService.ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            MainActivity.Log.i(TAG, "onServicesDiscovered: " + status);
            // A failed discovery broadcasts nothing, so listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED hear no result.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(BleService.ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // The slot holds the callback from the latest readCharacteristic call. If a second
            // read starts before the first one reports, the second callback also receives the
            // first result.
            if (characteristicReadCallBack != null) {
                characteristicReadCallBack.callBack(characteristic, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptorReadCallBack != null) {
                descriptorReadCallBack.callBack(descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            // The written value tells which request finished. The indication value from
            // indicateCharacteristic sets Update.indicateEnabled and never reaches notifyCallBack.
            // Any other value, enable or disable notification from notifyCharacteristic, marks
            // notifyEnableComplete and calls notifyCallBack with the status.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                MainActivity.Log.i(TAG, "Indication enabled: " + descriptor.getCharacteristic().getUuid());
                Update.indicateEnabled = true;
            } else {
                notifyEnableComplete = true;
                if (notifyCallBack != null) {
                    notifyCallBack.callBack(descriptor, status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs for every write result whatever its status, so the lock is released even after
            // a failed write.
            Update.onCharacteristicWriteLock = false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            Intent intent = new Intent(BleService.ACTION_DATA_AVAILABLE);
            intent.putExtra(BleService.EXTRA_SERVICE_UUID, characteristic.getService().getUuid().toString());
            intent.putExtra(BleService.EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
            // Builds a hex dump with two uppercase digits and a trailing space per byte, e.g. the
            // bytes 0x01 and 0xAB give "01 AB ". Null data gives an empty string, while EXTRA_DATA
            // still carries the null.
            StringBuilder text = new StringBuilder();
            if (data != null) {
                for (byte b : data) {
                    text.append(String.format("%02X ", b));
                }
            }
            intent.putExtra(BleService.EXTRA_TEXT, text.toString());
            intent.putExtra(BleService.EXTRA_DATA, data);
            broadcast(intent);
        }
    };

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Must succeed before connect, which returns false while the adapter is null.
     */
    public boolean initialize(Context context) {
        adapter = BleUtils.getBluetoothAdapter(context);
        return adapter != null;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getState() {
        return connectionState;
    }

    public void setState(int state) {
        connectionState = state;
    }

    public int getGattState() {
        return gattState;
    }

    /**
     * Reuses the BluetoothGatt of the same address unless Update.RecoverGatt asks for a new one.
     */
    public boolean connect(Context context, String address) {
        if (adapter == null || address == null) {
            return false;
        }
        // The state becomes connecting on both paths, and only the callback moves it on from
        // there. Reconnecting to the same address with RecoverGatt false reuses the old object
        // through gatt.connect(); a new address or RecoverGatt true opens a fresh connection.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        if (gatt != null && address.equals(deviceAddress) && !Update.RecoverGatt) {
            MainActivity.Log.i(TAG, "Reconnect with the existing GATT.");
            return gatt.connect();
        }
        // The recovery request is used up here, so only the next connect after it is set builds a
        // new GATT.
        Update.RecoverGatt = false;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A false autoConnect makes this a direct connection attempt rather than a background wait
        // for the device.
        gatt = device.connectGatt(context, false, gattCallback);
        deviceAddress = address;
        return gatt != null;
    }

    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Only drops the reference and does not close the old connection, so the next connect builds a
     * new GATT.
     */
    public void setGattNull() {
        gatt = null;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh; false when it fails.
     */
    public boolean refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        try {
            // refresh is not public API, so it is looked up by reflection; any failure in the
            // lookup or the call is logged and reported as false.
            Method refresh = bluetoothGatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(bluetoothGatt);
        } catch (Exception e) {
            MainActivity.Log.i(TAG, "Refreshing the device cache failed: " + e);
            return false;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Both lookups return null until connect has created a GATT.
        return gatt == null ? null : gatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        return gatt == null ? null : gatt.getService(uuid);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        // The callback is stored before the read starts, so it is in place when
        // onCharacteristicRead fires; it stays stored even when the read returns false.
        characteristicReadCallBack = callBack;
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        descriptorReadCallBack = callBack;
        return gatt != null && gatt.readDescriptor(descriptor);
    }

    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {
        notifyCallBack = callBack;
        return subscribe(characteristic, enable, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
        return subscribe(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private boolean subscribe(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        // Local delivery is enabled first. If that fails, or the characteristic lacks the
        // configuration descriptor, nothing is written and false is returned, so no
        // onDescriptorWrite follows.
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        // True only means the write was queued; its completion is reported in onDescriptorWrite.
        return gatt.writeDescriptor(descriptor);
    }

    public void resetNotifyEnableCompleteFlag() {
        notifyEnableComplete = false;
    }

    /**
     * This and getNotifyEnableCompleteFlag read the same field, one inverted; after a reset,
     * isFlagReset stays true until the descriptor write for a notification completes.
     */
    public boolean isFlagReset() {
        return !notifyEnableComplete;
    }

    public boolean getNotifyEnableCompleteFlag() {
        return notifyEnableComplete;
    }
}

/*
 * Checks whether the device can use Bluetooth LE and fetches the system Bluetooth adapter.
 */
package com.cynobex.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {
    /**
     * 1 without a Bluetooth adapter, 2 without the BLE feature, 0 otherwise.
     */
    public static int getBleStatus(Context context) {
        // The adapter is checked first, so a device that lacks both an adapter and the LE feature
        // reports 1.
        if (getBluetoothAdapter(context) == null) {
            return 1;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 2;
        }
        return 0;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }
}

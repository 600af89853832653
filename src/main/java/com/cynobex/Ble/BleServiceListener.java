package com.cynobex.Ble;

/**
 * The BLE events that BleActionsReceiver hands on, on the main thread.
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    void onDataAvailable(String serviceUUid, String characteristicUUid, String text, byte[] data);
}

/*
 * Wraps the legacy startLeScan/stopLeScan calls. start begins a scan and schedules restartScan,
 * which stops and restarts the scan each scanPeriod until stop clears isScanning and removes it.
 * The wrapped callback moves each result onto the main thread and drops it if scanning has ended
 * by then. The static isScanning flag is shared by every instance and can be read from outside to
 * tell whether a scan is running.
 */
package com.cynobex.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for LE devices until stop(), restarting the scan every scan period. Results reach the
 * callback on the main thread.
 */
public class BleDevicesScanner {
    public static boolean isScanning = false;

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long scanPeriod;

    private final BluetoothAdapter.LeScanCallback scanCallback;

    private final Runnable restartScan = new Runnable() {
        @Override
        public void run() {
            if (isScanning) {
                bluetoothAdapter.stopLeScan(scanCallback);
                bluetoothAdapter.startLeScan(scanCallback);
                // Reposts itself, so the restart repeats until stop removes it. setScanPeriod
                // should be called before start, because a period of 0 reposts at once.
                mainHandler.postDelayed(this, scanPeriod);
            }
        }
    };

    public BleDevicesScanner(BluetoothAdapter adapter, final BluetoothAdapter.LeScanCallback callback) {
        bluetoothAdapter = adapter;
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because a result can be queued just
                        // before stop() runs.
                        if (isScanning) {
                            callback.onLeScan(device, rssi, scanRecord);
                        }
                    }
                });
            }
        };
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void start() {
        // A second start while a scan is running is ignored, so only one restart chain is posted.
        if (isScanning) {
            return;
        }
        isScanning = true;
        bluetoothAdapter.startLeScan(scanCallback);
        mainHandler.postDelayed(restartScan, scanPeriod);
    }

    public void stop() {
        isScanning = false;
        mainHandler.removeCallbacks(restartScan);
        bluetoothAdapter.stopLeScan(scanCallback);
    }
}

/*
 * Maps each of the four action strings defined in BleService to one listener method and passes the
 * extras of a data broadcast straight through. It should be registered with the filter from
 * createIntentFilter so that only those actions arrive; any other action falls through every
 * branch and is ignored.
 */
package com.cynobex.Ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the event broadcasts of BleManager into BleServiceListener calls. Receivers run on the
 * main thread, so the listener may touch views.
 */
public class BleActionsReceiver extends BroadcastReceiver {
    private final BleServiceListener listener;

    public BleActionsReceiver(BleServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Lists exactly the actions that onReceive handles; an action added there must also be added
     * here, or it is never delivered.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BleService.ACTION_DATA_AVAILABLE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
            listener.onConnected();
        } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.onDisconnected();
        } else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.onServiceDiscovered();
        } else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
            // Each extra is null when the sender left it out; BleManager sets all four on every
            // data broadcast.
            listener.onDataAvailable(intent.getStringExtra(BleService.EXTRA_SERVICE_UUID),
                    intent.getStringExtra(BleService.EXTRA_CHARACTERISTIC_UUID),
                    intent.getStringExtra(BleService.EXTRA_TEXT),
                    intent.getByteArrayExtra(BleService.EXTRA_DATA));
        }
    }
}

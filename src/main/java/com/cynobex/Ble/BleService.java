/*
 * Hands one lazily created BleManager to clients that bind in the same process through
 * LocalBinder. The action and extra strings are the protocol between BleManager, which sends them,
 * and BleActionsReceiver, which decodes them.
 */
package com.cynobex.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that owns the BleManager; the manager broadcasts its events from this context.
 */
public class BleService extends Service {
    /**
     * Both ends match on these exact strings, so changing one here changes sender and receiver
     * together.
     */
    public static final String ACTION_GATT_CONNECTED = "com.cynobex.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.cynobex.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cynobex.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.cynobex.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_SERVICE_UUID = "com.cynobex.EXTRA_SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = "com.cynobex.EXTRA_CHARACTERISTIC_UUID";
    public static final String EXTRA_TEXT = "com.cynobex.EXTRA_TEXT";
    public static final String EXTRA_DATA = "com.cynobex.EXTRA_DATA";

    private final IBinder binder = new LocalBinder();
    private BleManager bleManager;
    private BleServiceListener serviceListener;

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, which works only for clients in the same process.
         */
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Synchronized so two first calls cannot each create a manager; every later call returns the
     * same instance.
     */
    public synchronized BleManager getBleManager() {
        if (bleManager == null) {
            bleManager = new BleManager(this);
        }
        return bleManager;
    }

    /**
     * The listener is only stored here.
     */
    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }
}

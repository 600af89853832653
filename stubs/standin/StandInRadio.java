package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's Bluetooth radio under Robolectric, which fakes Android's Bluetooth
 * classes but has no device behind them. While the app scans it reports each stand-in device
 * that is not connected about every 300 ms; on connectGatt it gives the new BluetoothGatt the
 * device's services and brings the link up. Every GATT callback reaches the app on one radio
 * thread, in order, as a real stack does; a write's bytes are taken when it is made and the
 * device's answers come back through onCharacteristicChanged.
 */
public class StandInRadio {
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothAdapter adapter;
    private final Map<StandInDevice, BluetoothGatt> links = new LinkedHashMap<StandInDevice, BluetoothGatt>();
    private final List<StandInDevice> devices = new ArrayList<StandInDevice>();
    /** Devices out of range: scans miss them and a new connection does not come up. */
    private final List<StandInDevice> away = new ArrayList<StandInDevice>();
    private volatile BooleanSupplier holdWhen;
    private volatile CountDownLatch holdLatch;

    public StandInRadio(Context context, StandInDevice... standIns) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (final StandInDevice device : standIns) {
            devices.add(device);
            BluetoothDevice remote = adapter.getRemoteDevice(device.address);
            shadowOf(remote).setName(device.name);
            shadowOf(remote).setGattConnectionInterceptor(gatt -> attach(device, gatt));
        }
        radio.scheduleWithFixedDelay(this::tick, 300, 300, TimeUnit.MILLISECONDS);
    }

    public void switchOn() {
        adapter.enable();
    }

    /** The device goes out of range: its link drops and scans stop finding it. */
    public synchronized void goAway(StandInDevice device) {
        away.add(device);
        radio.execute(() -> drop(device));
    }

    public synchronized void comeBack(StandInDevice device) {
        away.remove(device);
    }

    /**
     * Holds the radio thread, once the condition holds, until the returned action runs, so a
     * caller can act at that point of the exchange. The condition is checked now and each time
     * the device has taken a write, before it answers.
     */
    public Runnable hold(BooleanSupplier when) {
        CountDownLatch latch = new CountDownLatch(1);
        holdLatch = latch;
        holdWhen = when;
        radio.execute(this::holdIfAsked);
        return () -> {
            holdWhen = null;
            latch.countDown();
        };
    }

    public Runnable hold() {
        return hold(() -> true);
    }

    private void holdIfAsked() {
        BooleanSupplier when = holdWhen;
        if (when != null && when.getAsBoolean()) {
            holdWhen = null;
            try {
                holdLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void shutDown() {
        radio.shutdownNow();
    }

    private synchronized boolean isAway(StandInDevice device) {
        return away.contains(device);
    }

    private synchronized boolean connected(StandInDevice device) {
        BluetoothGatt gatt = links.get(device);
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void tick() {
        try {
            if (!adapter.isEnabled()) {
                for (StandInDevice device : devices) {
                    if (connected(device)) {
                        drop(device);
                    }
                }
                return;
            }
            List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
                    shadowOf(adapter).getLeScanCallbacks());
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                for (int i = 0; i < devices.size(); i++) {
                    StandInDevice device = devices.get(i);
                    if (!connected(device) && !isAway(device)) {
                        scan.onLeScan(adapter.getRemoteDevice(device.address), -50 - 5 * i, new byte[0]);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // The app changed its scan callbacks meanwhile; the next tick reports again.
        }
    }

    private synchronized void attach(StandInDevice device, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : device.silent ? new ArrayList<BluetoothGattService>() : device.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new Relay(device, gatt, shadow.getGattCallback()));
        links.put(device, gatt);
        if (!away.contains(device)) {
            radio.execute(() -> shadow.notifyConnection(device.address));
        }
    }

    /** The link drops, as when the device restarts or Bluetooth goes off. */
    private void drop(StandInDevice device) {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = links.get(device);
        }
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.address);
        }
    }

    /** Hands each callback to the app on the radio thread, and each write to the device. */
    private class Relay extends BluetoothGattCallback {
        private final StandInDevice device;
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Relay(StandInDevice device, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.device = device;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                device.linkDown();
            }
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (StandInDevice.OTA_STATUS.equals(characteristic.getUuid())) {
                characteristic.setValue(device.status.clone());
            }
            radio.execute(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorRead(g, descriptor, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue().clone();
            boolean linked = shadowOf(gatt).isConnected();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (!linked) {
                    return; // the bytes never reach a device whose link is down
                }
                boolean[] restart = {false};
                List<StandInDevice.Answer> answers = device.receive(characteristic.getUuid(), bytes, restart);
                holdIfAsked();
                for (StandInDevice.Answer answer : answers) {
                    BluetoothGattCharacteristic target = gatt.getService(answer.service).getCharacteristic(answer.characteristic);
                    target.setValue(answer.value);
                    app.onCharacteristicChanged(g, target);
                }
                if (restart[0]) {
                    device.restart();
                    drop(device);
                }
            });
        }
    }
}

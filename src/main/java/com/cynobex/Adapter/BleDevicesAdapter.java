/*
 * Keeps the devices found by a scan in arrival order, each listed once, with the latest signal
 * strength reported for it, and renders them as ListView rows. addDevice grows the list and the
 * RSSI map together, and clear empties both, so the two stay in step. getView reads both of them
 * by position.
 */
package com.cynobex.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynobex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per device with its name, address and last RSSI.
 */
public class BleDevicesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Holds each device once, in first-seen order; positions here are the list positions that
     * getView and getDevice use.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final Map<BluetoothDevice, Integer> rssiMap = new HashMap<BluetoothDevice, Integer>();

    public BleDevicesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A repeat report for a known device keeps its position and only replaces its RSSI; e.g.
     * adding A at -60 and then A at -72 leaves one row showing -72 dBm. Nothing here triggers a
     * redraw, so the caller must call notifyDataSetChanged.
     */
    public void addDevice(BluetoothDevice device, int rssi) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
        rssiMap.put(device, rssi);
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
        rssiMap.clear();
    }

    /**
     * Returns the live list, so changes made through it also change what the adapter shows.
     */
    public List<BluetoothDevice> returnDevices() {
        return devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when clear() runs and the devices are added
        // again in another order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a row only when the list has no recycled view to reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_device, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        ((TextView) view.findViewById(R.id.device_name)).setText(name == null || name.isEmpty() ? "Unknown device" : name);
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
        ((TextView) view.findViewById(R.id.device_rssi)).setText(rssiMap.get(device) + " dBm");
        return view;
    }
}

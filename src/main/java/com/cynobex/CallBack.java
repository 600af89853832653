/*
 * Single-method callback contract that hands over a GATT descriptor together with an int status.
 */
package com.cynobex;

import android.bluetooth.BluetoothGattDescriptor;

public interface CallBack {
	public void callBack(BluetoothGattDescriptor inputDescriptor,int status);
}

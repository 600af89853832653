/*
 * Single-method callback contract that hands over a GATT characteristic together with an int
 * status.
 */
package com.cynobex;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CCallBack {
	public void callBack(BluetoothGattCharacteristic inputCharacteristic,int status);
}

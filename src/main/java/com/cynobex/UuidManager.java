/*
 * Stores the four UUIDs of a Uuid under fixed string keys in the owning Activity's private
 * preferences, and rebuilds a Uuid from them. get falls back key by key to the same strings the
 * Uuid fields start with, so on first use or after clear it returns those defaults. save and clear
 * commit through apply, which updates the in-memory preferences at once and writes to disk in the
 * background.
 */
package com.cynobex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidManager {
	private Activity mContext;
	private static final String KEY_UPDATE_CODE_SERVICE = "update_code_service";
	private static final String KEY_RESP_NOTIFY_CHARACTERISTIC = "resp_notify_characteristic";
	private static final String KEY_WRITE_CODE_COMMAND_CHARACTERISTIC = "write_code_command_characteristic";
	private static final String KEY_USER_APP_OTA = "user_app_ota";
	
	/**
	 * The context must be an Activity because getPreferences is an Activity method; any other
	 * context throws ClassCastException here.
	 */
	public UuidManager(Context context){
		this.mContext = (Activity)context;
	}
	
	public Uuid get(){
		SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
		Uuid mUuid = new Uuid();
		
		// A stored value that is not a valid UUID string makes UUID.fromString throw
		// IllegalArgumentException.
		mUuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(sharedPref.getString(KEY_UPDATE_CODE_SERVICE, "0000ffb0-0000-1000-8000-00805f9b34fb")));
		mUuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(sharedPref.getString(KEY_RESP_NOTIFY_CHARACTERISTIC, "0000ffb1-0000-1000-8000-00805f9b34fb")));
		mUuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(sharedPref.getString(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC, "0000ffb2-0000-1000-8000-00805f9b34fb")));
		mUuid.setUUID_USER_APP_OTA(UUID.fromString(sharedPref.getString(KEY_USER_APP_OTA, "0000ffb3-0000-1000-8000-00805f9b34fb")));
		
		return mUuid;
	}
	
	/**
	 * Each getter result is converted with toString, so mUuid and all four of its UUIDs must be
	 * non-null.
	 */
	public void save(Uuid mUuid){
		SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putString(KEY_UPDATE_CODE_SERVICE, mUuid.getUUID_UPDATE_CODE_SERVICE().toString())
			.putString(KEY_RESP_NOTIFY_CHARACTERISTIC, mUuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())
			.putString(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC, mUuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())
			.putString(KEY_USER_APP_OTA, mUuid.getUUID_USER_APP_OTA().toString()).apply();
	}
	
	public void clear(){
		SharedPreferences sharedPref = mContext.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
	
		editor.remove(KEY_UPDATE_CODE_SERVICE)
			.remove(KEY_RESP_NOTIFY_CHARACTERISTIC)
			.remove(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC)
			.remove(KEY_USER_APP_OTA).apply();
	}
}

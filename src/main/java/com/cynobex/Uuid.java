/*
 * Mutable holder for four UUIDs, each preset by its field initializer and replaceable through its
 * setter. UuidManager.get builds one and overwrites all four from stored preferences, and
 * UuidManager.save reads them back through the getters.
 */
package com.cynobex;

import java.util.UUID;

public class Uuid {
    private UUID UUID_UPDATE_CODE_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private UUID UUID_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");
    
    /**
     * Leaves the initializer values in place; these match the strings UuidManager.get falls back
     * to.
     */
    public Uuid(){}
    
    public UUID getUUID_UPDATE_CODE_SERVICE() {
    	return UUID_UPDATE_CODE_SERVICE;
    }

	public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
		return UUID_RESP_INDICATION_CHARACTERISTIC;
	}

	public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
		return UUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
	}

	public UUID getUUID_USER_APP_OTA() {
		return UUID_USER_APP_OTA;
	}
	
	public void setUUID_UPDATE_CODE_SERVICE(UUID value){
		this.UUID_UPDATE_CODE_SERVICE = value;
	}
	
	public void setUUID_RESP_INDICATION_CHARACTERISTIC(UUID value){
		this.UUID_RESP_INDICATION_CHARACTERISTIC = value;
	}
	
	public void setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID value){
		this.UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = value;
	}
	
	public void setUUID_USER_APP_OTA(UUID value){
		this.UUID_USER_APP_OTA = value;
	}
}

/*
 * Static helpers that report an Activity's display size in pixels, build byte-array command
 * frames, and convert between bytes, hex text and integers. Each frame builder allocates and
 * returns a new array on every call, so callers may change the result freely. The data builders
 * that take a counter string turn it into bytes through hexStringToByteArray, and decToHex
 * produces hex strings from integers, so a counter can go from int to hex text to frame bytes.
 * Builders that take arrays index them directly, so arguments that are too short throw
 * ArrayIndexOutOfBoundsException. No state is kept between calls.
 */
package com.cynobex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

public class Utils {
	private final static String TAG = Utils.class.getSimpleName();
	
	/**
	 * Casts the context to Activity, so an application or service context throws
	 * ClassCastException; the width comes from the default display's getSize.
	 */
	public static int getDeviceWidth(Context mContext){ // return in PIXEL
    	Display display = ((Activity) mContext).getWindowManager()
    		    .getDefaultDisplay(); 
    	Point size = new Point();
    	display.getSize(size);
    	return size.x;
    }  	
    
    /**
     * Same lookup as getDeviceWidth but returns the y extent, with the same Activity requirement.
     */
    public static int getDeviceHeight(Context mContext){ // return in PIXEL
       	Display display = ((Activity) mContext).getWindowManager()
    		    .getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	return size.y;
    }
    
    /**
     * Five bytes: three leading bytes then two zeros; the 7Bytes start request uses the same three
     * leading bytes followed by attribute, size and version.
     */
    public static byte[] Update_Code_Start_Request_Command_3Bytes(){
		byte[] value = {(byte)0xFC, (byte)0x12, (byte)0xCC, (byte)0x00, (byte)0x00};
    	return value;
    }
    
    public static byte[] Update_Code_Start_Response_Command_3Bytes(){
		byte[] value = {(byte)0xAC, (byte)0xED, (byte)0xAC, (byte)0x00, (byte)0x00};
    	return value;
    }
    
    /**
     * Frame is a marker byte, one or two counter bytes, then exactly the first 16 bytes of
     * updateCode, giving 18 or 19 bytes; extra code bytes are ignored and fewer than 16 throw. For
     * example, counter "0A" gives FA, 0A, code0 to code15.
     */
    public static byte[] Send_Update_Code_Data_Request_3Bytes(String CodeLotCounter, byte[] updateCode){
		int indexCounter = 1;
    	// The counter needs an even number of hex digits: "0A" gives one byte and "01FF" gives
    	// two, while an empty string gives no bytes, reaches the else branch and throws on index
    	// 1.
    	byte [] CodeLotCounterByte = hexStringToByteArray(CodeLotCounter);
    	byte[] value;
    	MainActivity.Log.i(TAG, "Length: "+String.valueOf(CodeLotCounterByte.length));
    	// A counter of three or more bytes also takes the else branch, so only its first two bytes
    	// are written.
    	if(CodeLotCounterByte.length == 1){
    		value = new byte[18];
        	value[indexCounter++] = CodeLotCounterByte[0];
    	}else{
    		value = new byte[19];
    		// counter goes out low byte first
    		value[indexCounter++] = CodeLotCounterByte[1];
    		// For "01FF" this puts FF at index 1 and 01 at index 2.
    		value[indexCounter++] = CodeLotCounterByte[0];
    	}
    	// The marker is set after the branch because the array is only allocated inside it.
    	value[0] = (byte)0xFA;
    	for(int i=0;i<16;i++) 
    		value[indexCounter++] = updateCode[i];
    	return value;
    }
    
    /**
     * Same layout and counter handling as the request builder above; only the leading marker byte
     * differs.
     */
    public static byte[] Send_Update_Code_Data_Response_3Bytes(String CodeLotCounter, byte[] updateCode){
		int indexCounter = 1;
		byte [] CodeLotCounterByte = hexStringToByteArray(CodeLotCounter);
    	byte[] value;
    	MainActivity.Log.i(TAG, "Length: "+String.valueOf(CodeLotCounterByte.length));
    	if(CodeLotCounterByte.length == 1){
    		value = new byte[18];
    		value[indexCounter++] = CodeLotCounterByte[0];
    	}else{
    		value = new byte[19];
    		// counter goes out low byte first
    		value[indexCounter++] = CodeLotCounterByte[1];
    		value[indexCounter++] = CodeLotCounterByte[0];
    	}
    	value[0] = (byte)0xAA;
    	for(int i=0;i<16;i++) value[indexCounter++] = updateCode[i];
    	return value;
    }
    
    public static byte[] Update_Code_End_Request_Command_3Bytes(){
    	byte[] value = {(byte)0xFC, (byte)0x23, (byte)0xCC};
    	return value;
    }
    
    /**
     * The success and fail end frames differ only in their middle byte.
     */
    public static byte[] Update_Code_End_Response_Command_Success_3Bytes(){
    	byte[] value = {(byte)0xAC, (byte)0xDC, (byte)0xAC};
    	return value;
    }
    
    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes(){
    	byte[] value = {(byte)0xAC, (byte)0xAE, (byte)0xAC};
    	return value;
    }
    
    /**
     * Seven bytes: three fixed bytes, the attribute flag, code_size[0] then code_size[1] in the
     * caller's order, and the firmware version; code_size needs at least two bytes.
     */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver){
		byte[] value = {(byte)0xFC, (byte)0x12, (byte)0xCC, attribute_flag, code_size[0], code_size[1], firmware_ver};
    	return value;
    }
    
    public static byte[] Update_Code_Start_Response_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver){
		byte[] value = {(byte)0xAC, (byte)0xED, (byte)0xAC, attribute_flag, code_size[0], code_size[1], firmware_ver};
    	return value;
    }
    
    /**
     * Takes only CodeLotCounter[2] and [3], so the counter array needs at least four bytes, plus
     * the first 16 bytes of updateCode, giving a 19-byte frame; a counter of {00, 00, 01, 2C}
     * contributes 01 then 2C.
     */
    public static byte[] Send_Update_Code_Data_Request_7Bytes(byte[] CodeLotCounter, byte[] updateCode){
    	byte[] value = {(byte)0xFA, CodeLotCounter[2], CodeLotCounter[3], updateCode[0], updateCode[1], updateCode[2], updateCode[3], updateCode[4],
    			updateCode[5], updateCode[6], updateCode[7], updateCode[8], updateCode[9], updateCode[10], updateCode[11], updateCode[12],
    			updateCode[13], updateCode[14], updateCode[15]};
    	return value;
    }
    
    /**
     * Same shape as the 7Bytes data request with a different leading byte.
     */
    public static byte[] Send_Update_Code_Data_Response_7Bytes(byte[] CodeLotCounter, byte[] updateCode){
    	byte[] value = {(byte)0xAA, CodeLotCounter[2], CodeLotCounter[3], updateCode[0], updateCode[1], updateCode[2], updateCode[3], updateCode[4],
    			updateCode[5], updateCode[6], updateCode[7], updateCode[8], updateCode[9], updateCode[10], updateCode[11], updateCode[12],
    			updateCode[13], updateCode[14], updateCode[15]};
    	return value;
    }
    
    /**
     * Same seven-byte shape as the 7Bytes start frames, but with the end frame's three leading
     * bytes.
     */
    public static byte[] Update_Code_End_Request_Command_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver){
    	byte[] value = {(byte)0xFC, (byte)0x23, (byte)0xCC, attribute_flag, code_size[0], code_size[1], firmware_ver};
    	return value;
    }
    
    public static byte[] Update_Code_End_Response_Command_Success_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver){
    	byte[] value = {(byte)0xAC, (byte)0xDC, (byte)0xAC, attribute_flag, code_size[0], code_size[1], firmware_ver};
    	return value;
    }
    
    public static byte[] Update_Code_End_Response_Command_Fail_7Bytes(byte attribute_flag, byte[] code_size, byte firmware_ver){
    	byte[] value = {(byte)0xAC, (byte)0xAE, (byte)0xAC, attribute_flag, code_size[0], code_size[1], firmware_ver};
    	return value;
    }
    
    /**
     * Two-byte frame, a command byte followed by 0x00; Response_Customer_Version repeats this
     * command byte as its third byte.
     */
    public static byte[] Request_Customer_Version(){
    	byte[] value = {(byte)0x01, (byte)0x00};
    	return value;
    }
    
    public static byte[] Request_Update_Start() {
    	byte[] value = {(byte)0x09, (byte)0x00};
    	return value;
    }
    
    /**
     * Returns ASCII text ending in carriage return and line feed rather than a binary command.
     */
    public static byte[] Request_Check_Version_SUS(){
    	byte[] value = {(byte)'S',(byte)'u',(byte)'c',(byte)'c',(byte)'e',(byte)'s',(byte)'s',(byte)'f',
    			(byte)'u',(byte)'l',(byte)'!',(byte)'\r',(byte)'\n'};
    	return value;
    }
    
    /**
     * Same CR LF terminated ASCII form as Request_Check_Version_SUS.
     */
    public static byte[] Request_Check_Version_Fail(){
    	byte[] value = {(byte)'K',(byte)'e',(byte)'y',(byte)'i',(byte)'n',(byte)' ',(byte)'P',(byte)'a',
    			(byte)'s',(byte)'s',(byte)'w',(byte)'o',(byte)'r',(byte)'d',(byte)'!',(byte)'\r',(byte)'\n'};
    	return value;
    }
    
    public static byte[] Request_Abort_Alert(){
    	byte[] value = {(byte)0x0A, (byte)0x00};
    	return value;
    }
    
    /**
     * Four bytes: 0x08, a second byte, a third byte equal to Request_Update_Start's first byte,
     * then 0x01.
     */
    public static byte[] Response_Update_Start(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x09, (byte)0x01};
    	return value;
    }
    
    /**
     * Matches Response_Update_Start in bytes 0, 2 and 3 and differs only in the second byte.
     */
    public static byte[] Response_Reset_ConnInterval_FLOW1(){
    	byte[] value = {(byte)0x08, (byte)0x06, (byte)0x09, (byte)0x01};
    	return value;
    }
    
    public static byte[] Response_Customer_Version(){
    	byte[] value = {(byte)0x08, (byte)0x06, (byte)0x01, (byte)0x01};
    	return value;
    }
    
    public static byte[] Request_Product_Version(){
    	byte[] value = {(byte)0x02, (byte)0x00};
    	return value;
    }
    
    public static byte[] Response_Product_Version(){
    	byte[] value = {(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x01};
    	return value;
    }
    
    public static byte[] Request_Firmware_Version(){
    	byte[] value = {(byte)0x03, (byte)0x00};
    	return value;
    }
    
    public static byte[] Response_Firmware_Version(){
    	byte[] value = {(byte)0x08, (byte)0x06, (byte)0x03, (byte)0x01};
    	return value;
    }
    
    public static byte[] Request_OTA_Loop(){
    	byte[] value = {(byte)0x0B, (byte)0x00};
    	return value;    	
    }
    
    public static byte[] Response_OTA_Loop(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x0B, (byte)0x01};
    	return value; 
    }
    
    public static byte[] Request_High_Speed_Structure(){
    	byte[] value = {(byte)0x0C, (byte)0x00};
    	return value;   
    }
    
    public static byte[] Response_High_Speed_Structure(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x0C, (byte)0x01};
    	return value;     	
    }
    
    /**
     * Each Update_Procedure_ start, finish and end request is two bytes, and its success frame
     * repeats the request's first byte as its third byte, after 0x08 and 0x02.
     */
    public static byte[] Update_Procedure_Start(){
    	byte[] value = {(byte)0x04, (byte)0x00};
    	return value;
    }
    
    public static byte[] Update_Procedure_Start_Success(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x04, (byte)0x01};
    	return value;    	
    }
    
    public static byte[] Update_Procedure_Finish(){
    	byte[] value = {(byte)0x05, (byte)0x00};
    	return value;   	
    }
    
    public static byte[] Update_Procedure_Finish_Success(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x05, (byte)0x01};
    	return value;     	
    }
    
    public static byte[] Update_Procedure_End(){
    	byte[] value = {(byte)0x07, (byte)0x00};
    	return value;    	
    }
    
    public static byte[] Update_Procedure_End_Success(){
    	byte[] value = {(byte)0x08, (byte)0x02, (byte)0x07, (byte)0x01};
    	return value;     	
    }
    
    public static byte[] Update_Procedure_Abort(){
    	byte[] value = {(byte)0x06, (byte)0x00};
    	return value;    	
    }
    
    /**
     * Builds a 20-byte frame: the three address bytes reversed, so {01, 02, 03} goes out as 03 02
     * 01, then only length[0], then the first 16 bytes of data.
     */
    public static byte[] Data_Request(byte[] address, byte[] length, byte[] data){
    	byte[] value = {address[2], address[1], address[0], length[0], data[0], data[1], data[2], data[3],
    			data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11],
    			data[12], data[13], data[14], data[15]};
    	return value;
    }
    
    /**
     * Four bytes: the address reversed in the same way as in Data_Request, then 0x01.
     */
    public static byte[] Data_Response_Success(byte[] address){
    	byte[] value = {address[2], address[1], address[0], (byte)0x01};
    	return value;    	
    }
    
    public static byte[] Data_Response_StartAddressMismatch(byte[] address){
    	byte[] value = {address[0], address[1], address[2], (byte)0x02};
    	return value;    	
    }
    
    public static byte[] Data_Response_UnknownDataFormat_Missing_Address(byte[] address){
    	byte[] value = {address[0], address[1], address[2], (byte)0x03};
    	return value;    	
    }
    
    
    /**
     * Returns null for null or empty input; otherwise it returns the array's Object.toString text,
     * a newline, then each byte as two uppercase hex digits and a space, so {0x0A, (byte)0xFF}
     * gives "0A FF ".
     */
    public static String byteArray2String(byte[] rawIn){
    	String data = null;
    	if (rawIn != null && rawIn.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(rawIn.length);
			for(byte byteChar : rawIn)
				stringBuilder.append(String.format("%02X ", byteChar));
			data = rawIn.toString() + "\n" + stringBuilder.toString();
		}
    	return data;
    }
    
    /**
     * Reads two hex digits per byte, high nibble first, so "0A1F" gives {0x0A, 0x1F}; an odd
     * length reads past the end and throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Formatting a byte with %02x gives its unsigned value in two hex digits, so parsing it back
     * yields 0 to 255; (byte)0xF0, which is -16, returns 240.
     */
    public static int byte2int(byte data){
        String dataString = String.format("%02x", data);
        return Integer.parseInt(dataString, 16);
    }  
    
    /**
     * Writes the low 32 bits of dec as eight uppercase hex digits and keeps only the last length
     * of them; length must be 0 to 8 or substring throws.
     */
    public static String decToHex(int dec, int length)
    {
        char[] HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5',
                                        '6', '7', '8', '9',
                                        'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder sb = new StringBuilder(8);
        
        sb.setLength(8);
        for (int i = 7; i >= 0; i--) 
        {
            // Fills from the right one nibble at a time: 300 is 0x12C, giving "0000012C", so
            // length 4 returns "012C" and length 2 drops the high digits to return "2C".
            int n = dec & 0xF;
            sb.setCharAt(i, HEX_CHARS[n]);
            // The arithmetic shift keeps negative input in two's complement, so -1 gives
            // "FFFFFFFF".
            dec >>= 4;
        }
        MainActivity.Log.i(TAG, "String: "+sb.toString().substring(8-length));
        return sb.toString().substring(8-length);
    }
    
    
}

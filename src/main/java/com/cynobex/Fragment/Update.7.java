package com.cynobex.Fragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cynobex.Ble.BleService;
import com.cynobex.Ble.BleServiceListener;
import com.cynobex.CallBack;
import com.cynobex.Dialog.EnableUpdateDialog;
import com.cynobex.MainActivity;
import com.cynobex.R;
import com.cynobex.Utils;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Drives the firmware update over GATT. Commands and their responses use UUID_OTA_CMD, and image
 * packets use UUID_OTA_DATA, both under UUID_OTA. proStatus holds which response is expected next.
 */
public class Update extends Fragment implements BleServiceListener,
		ServiceConnection, EnableUpdateDialog.onClickListener {

	private static final String TAG = Update.class.getSimpleName();
	/* UUID for GATT service */
	private static final UUID UUID_OTA = UUID
			.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_DATA = UUID
			.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_CMD = UUID
			.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	private static final byte[] STATUS_1 = { (byte) 0x02, (byte) 0x00 };
	private static final byte[] STATUS_2 = { (byte) 0x02, (byte) 0x01 };
	/**
	 * These done flags are only set to 1 in the code here, never back to 0.
	 */
	public static int UpdateDone = 0;
	public static int OneBinUpdateDone = 0;
	public static int ThreeByteUpdateDone = 0;
	public static procedureStatus proStatus;
	public static TextView tvStatusBar;
	// 0: normal, 1: one bin, 3: 3-byte OTA
	public static int OTAmode = 0;
	
	/**
	 * Set true after each data write is queued. Each further write waits until it is false again.
	 */
	public static boolean onCharacteristicWriteLock = false;

	private ProgressBar pgbProgress;
	private TextView tvPercent;
	private TextView tvError;
	private BluetoothGattCharacteristic cmdChar;
	private BluetoothGattCharacteristic dataChar;
	private BluetoothGattCharacteristic writeCodeChar;
	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	private Button btnChooseFile;
	private Button btnStartUpdate;
	private byte[] updateData;
	private int threeByteBinSize;
	private byte[] currentAddress;
	/**
	 * startAddress, startHead and updateCount are indexed by currentBlock. They hold each block's
	 * device address, file offset and remaining 16-byte packet count; blockSize is the number of
	 * blocks.
	 */
	private List<byte[]> startAddress;
	private int[] updateCount;
	private long blockSize;
	private int currentBlock;
	private int[] startHead;
	private boolean file1HasBeenSelected;
	private boolean file2HasBeenSelected;
	private boolean highSpeedMode;
	private boolean isOTALoop;
	private boolean skipOTALoop;
	private boolean closeGattConnectionFlag;
	private File file, file2;
	private byte[] filedata, filedata2;
	private BleService bleService;

	/**
	 * Marks how far the procedure got: -1 idle, 1 customer matched, 2 product matched, 3 firmware
	 * matched, 4 data transfer, 5 finish sent, 6 finish acknowledged.
	 */
	private static int transmittingStatus = -1;
	private int head;
	private int counter_3Bytes;
	private byte[] OTAstatus;

	FileWriter flw;
	long UpdatingStartTime;
	long UpdatingEndTime;
	private List<String> procedureFlowString;
	private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
	private boolean CHKPT5_F1_CUSTOMER_OK = false;
	private boolean CHKPT6_F1_PRODUCT_OK = false;
	private boolean CHKPT7_F1_FIRMWARE_OK = false;
	private boolean CHKPT8_F1_LETS_START = false;
	private boolean CHKPT9_F1_END_BIN = false;
	private boolean CHKPT10_F1_SECOND_DISCONNECT = false;
	private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
	private boolean CHKPT5_F2_CUSTOMER_OK = false;
	private boolean CHKPT6_F2_PRODUCT_OK = false;
	private boolean CHKPT7_F2_FIRMWARE_OK = false;
	private boolean CHKPT8_F2_LETS_START = false;
	private boolean CHKPT9_F2_LIB_END_BIN = false;
	private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
	private boolean CHKPT12_F2_APP_END_BIN = false;
	private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
	private boolean SIGNAL_OTA_Update;
	private Thread tResetConnInterval;
	private boolean pauseUpdating = false;

	@Override
	public void onDataAvailable(String serviceUUid, String characteristicUUid,
			String text, byte[] data) {

		MainActivity.Log.i(TAG, "onDataAvailable " + characteristicUUid + text);

		// 3Bytes OTA
		if (OTAmode == 3) {
			// In OTAmode 3 every notification lands here, whatever its characteristic. The counter
			// text is built before any response is matched, so the data response must echo the
			// counter of the packet just sent. counter_3Bytes rises only after that match.
			String inputCounter = Utils.decToHex(counter_3Bytes, threeByteBinSize);

			// Response of Update_Code_Start_Request
			if (Arrays.equals(data, Utils.Update_Code_Start_Response_Command_3Bytes())) {
				MainActivity.Log.i(TAG, "Start successfully 3Bytes " + head);
				MainActivity.Log.i(TAG, "Start counter_3Bytes: "+String.valueOf(counter_3Bytes));
				try {
					flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
					// Flushed after every line, so the log holds each chunk's counter and head
					// even if the transfer stops partway.
					flw.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (int i = 0; i < 16; i++) {
					updateData[i] = filedata[head];
					head++;
				}
				writeCodeChar.setValue(Utils
						.Send_Update_Code_Data_Request_3Bytes(inputCounter,
								updateData));
				// Retries every 50 ms until the write is accepted. The end command further down is
				// written once, without retry.
				while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
			}

			// Response of Send_Update_Code_Data_Request
			if (Arrays.equals(data, Utils
					.Send_Update_Code_Data_Response_3Bytes(inputCounter,
							updateData))) {
				counter_3Bytes++;
				MainActivity.Log.i(TAG, "Send successfully 3Bytes, start head: " + head);				
				MainActivity.Log.i(TAG, "Next counter_3Bytes: "+String.valueOf(counter_3Bytes));
				// The end command goes out only when head lands exactly on filedata.length. So
				// filedata must be a whole multiple of 16 bytes, or the 16-byte copy runs past the
				// array end.
				if (head == filedata.length) {
					// send Update_Code_End_Request_Command
					writeCodeChar
							.setValue(Utils
									.Update_Code_End_Request_Command_3Bytes());
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				} else {
					try {
						flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
						flw.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String inputNextDataCounter = Utils.decToHex(counter_3Bytes,
							threeByteBinSize);
					for (int i = 0; i < 16; i++) {
						updateData[i] = filedata[head];
						head++;
					}
					writeCodeChar
							.setValue(Utils
									.Send_Update_Code_Data_Request_3Bytes(
											inputNextDataCounter, updateData));
					while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}
				}
			}
			
			// Response of Update_Code_End_Request_Command
			if (Arrays.equals(data, Utils
					.Update_Code_End_Response_Command_Success_3Bytes())) {
				file1HasBeenSelected = false;
				tvStatusBar.setText(R.string.update_successfully);
				MainActivity.Log.i(TAG, "Update successfully");
				ThreeByteUpdateDone = 1;
			}
			else if (Arrays.equals(data, Utils
					.Update_Code_End_Response_Command_Fail_3Bytes())) {
				tvStatusBar.setText(R.string.update_unsuccessfully);
				pgbProgress
				.setProgressDrawable(getResources().getDrawable(
						R.drawable.custom_progressbar2));
				MainActivity.Log.i(TAG, "Update unsuccessfully");
			}
			
			// In 3-byte mode, progress is the byte offset head, not a step count. It is refreshed
			// on every notification, matched or not.
			pgbProgress.setProgress(head);
			// Percent is progress over max, truncated toward zero. For example, 37 of 200 gives
			// 18%.
			tvPercent
					.setText(String.valueOf((int) ((((double) pgbProgress
							.getProgress() / pgbProgress.getMax())) * 100))
							+ "%");
		}
		// check UUID_OTA_CMD
		else if (characteristicUUid.equals(UUID_OTA_CMD.toString())) {
			// Response of Request_Check_Version success
			if (Arrays.equals(data, Utils.Request_Check_Version_SUS())) {
				cmdChar.setValue(Utils.Request_Update_Start());
				btnStartUpdate.setEnabled(false);

				bleService.getBleManager().writeCharacteristic(cmdChar);

			} else if (Arrays.equals(data, Utils.Request_Check_Version_Fail())) {// Response of Request_Check_Version fail

				// The flag is cleared before the retry, so a second version-check failure shows
				// the error instead of retrying again.
				if (SIGNAL_OTA_Update) {
					SIGNAL_OTA_Update = false;
					// The first twelve bytes of filedata are read as three 4-byte fields:
					// customer, product and version. These are the same offsets checked in the
					// responses below.
					byte[] Customer = { filedata[0], filedata[1], filedata[2],
							filedata[3] };
					byte[] Product = { filedata[4], filedata[5], filedata[6],
							filedata[7] };
					byte[] Version = { filedata[8], filedata[9], filedata[10],
							filedata[11] };
					byte[] data_signal_check = Update_SIGNAL_VERSION_CHECK(
							Customer, Product, Version);
					cmdChar.setValue(data_signal_check);
					bleService.getBleManager().writeCharacteristic(cmdChar);
				} else {
					tvError.setText(R.string.error_match_signal);
				}
			} else {
				// The length byte is printed as two hex digits, and those digits are then read as
				// a decimal number. For example, 0x12 gives 12, not 18. A byte with a hex letter,
				// such as 0x0a, makes parseInt throw NumberFormatException.
				int length = Integer.parseInt(String.format("%02x", data[1]),
						10);
				// A command frame is accepted only if data[1], read as above, equals the number of
				// bytes after the first two. A 6-byte frame needs a data[1] of 0x04. A length of
				// zero is rejected.
				if (data.length - 2 == length && length != 0) {

					switch (data[3]) {

					// Error Responses
					case 0x02:// Undefined opcode
						if (data[2] == 0x0b) {
							MainActivity.editor.putInt(
									getString(R.string.check_ota_loop), 0);
							MainActivity.editor.commit();
							isOTALoop = false;
							Handler handler = new Handler();
							// Posting runs tResetConnInterval on this thread's looper; the Thread
							// object is not started.
							handler.post(tResetConnInterval);
						} else if (data[2] == 0x09) {
							tvStatusBar.setText("");
							btnChooseFile.setEnabled(true);
						} else if (data[2] == 0x0c) {
							highSpeedMode = true;
							// This error still goes on to the procedure start with highSpeedMode
							// set, just as a high speed structure response does.
							proStatus = procedureStatus.PrepareStart;
							MainActivity.Log.i(TAG,
									"high Speed Structure not support.");
							if (cmdChar.setValue(Utils
									.Update_Procedure_Start())) {
								MainActivity.Log
										.i(TAG,
												"Set next request successfully.");
							} else {
								MainActivity.Log
										.i(TAG,
												"Next request setting has failed.");
							}

							if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
								MainActivity.Log
										.i(TAG,
												"Write characteristic successfully.");
							} else {
								MainActivity.Log
										.i(TAG,
												"characteristic-writing has failed.");
							}

							pgbProgress.setProgress(pgbProgress.getProgress()
									+ 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100)) + "%");
						} else {
							tvError.setText(R.string.error_undefined_opcode);
						}

						break;

					case 0x04:// No version found
						tvError.setText(R.string.error_no_version_found);
						break;
					case 0x03:// Terminated unsuccessfully
						tvError.setText(R.string.error_terminate_unsuccessfully);
						break;
					case 0x06:
						if (data[2] == 0x0b) {
							MainActivity.editor.putInt(
									getString(R.string.updating_result), 0);
							MainActivity.editor.commit();
							MainActivity.editor.putInt(
									getString(R.string.check_ota_loop), 1);
							MainActivity.editor.commit();
							isOTALoop = true;
						}
						break;
					case 0x05: // Procedure not complete
						tvError.setText(R.string.error_procedure_not_complete);
						break;

					default:
						// The first four bytes identify which response this is. The payload, where
						// used, starts at data[4].
						byte[] temp = { data[0], data[1], data[2], data[3] };
						// Responses from different procedure
						if (Arrays.equals(temp, Utils.Response_Update_Start())) {
							// The first disconnect of flow 2 waits 600 ms after the response. The
							// flow 1 reset response below disconnects at once.
							new CountDownTimer(600, 600) {

								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									CHKPT2_F2_FIRST_DISCONNECT = true;
									// procedureFlowString is read at indexes up to 12 in this
									// method, so it needs at least 13 entries.
									taggingPoints(procedureFlowString.get(1));
									bleService.getBleManager().disconnect();
								}

							}.start();
						}
						if (Arrays.equals(temp,
								Utils.Response_Reset_ConnInterval_FLOW1())) {
							CHKPT2_F1_FIRST_DISCONNECT = true;
							taggingPoints(procedureFlowString.get(1));
							bleService.getBleManager().disconnect();
						}
						if (Arrays.equals(temp, Utils.Response_Customer_Version())) {
							// Each response is accepted only in the proStatus that asked for it.
							// Otherwise detectedWrongProcedure gets the text "current-expected".
							if (proStatus != procedureStatus.CusVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.CusVerChk.status());
							} else {
								// The device's four customer bytes in data[4..7] must equal the
								// first four bytes of the image file.
								byte[] Check = new byte[4];
								Check[0] = data[4];
								Check[1] = data[5];
								Check[2] = data[6];
								Check[3] = data[7];
								byte[] Certain = new byte[4];
								Certain[0] = filedata[0];
								Certain[1] = filedata[1];
								Certain[2] = filedata[2];
								Certain[3] = filedata[3];
								if (Arrays.equals(Check, Certain)) {
									transmittingStatus = 1;
									proStatus = procedureStatus.ProVerChk;
									MainActivity.Log
											.i(TAG, "Customer version matched.");
									CHKPT5_F1_CUSTOMER_OK = true;
									CHKPT5_F2_CUSTOMER_OK = true;
									taggingPoints(procedureFlowString.get(4));
									if (cmdChar
											.setValue(Utils
													.Request_Product_Version())) {
										MainActivity.Log
												.i(TAG,
														"Set next request: successful.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log
												.i(TAG,
														"Write descriptor successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_customer);
								}

							}

						}

						if (Arrays.equals(temp, Utils.Response_Product_Version())) {
							if (proStatus != procedureStatus.ProVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.ProVerChk.status());
							} else {
								// Product bytes are compared with filedata[4..7], the field after
								// the customer bytes.
								byte[] Check = new byte[4];
								Check[0] = data[4];
								Check[1] = data[5];
								Check[2] = data[6];
								Check[3] = data[7];
								byte[] Certain = new byte[4];
								Certain[0] = filedata[4];
								Certain[1] = filedata[5];
								Certain[2] = filedata[6];
								Certain[3] = filedata[7];
								if (Arrays.equals(Check, Certain)) {
									transmittingStatus = 2;
									proStatus = procedureStatus.FirmVerChk;
									MainActivity.Log.i(TAG, "Product version matched.");
									CHKPT6_F1_PRODUCT_OK = true;
									CHKPT6_F2_PRODUCT_OK = true;
									taggingPoints(procedureFlowString.get(5));
									if (cmdChar.setValue(Utils.Request_Firmware_Version())) {
										MainActivity.Log.i(TAG, "Set next request successfully.");
									} else {
										MainActivity.Log.i(TAG, "Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log.i(TAG, "Write descriptor successfully.");
									} else {
										MainActivity.Log.i(TAG, "Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress.getProgress() + 1);
									tvPercent.setText(String.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_product);
								}
							}
						}

						if (Arrays.equals(temp, Utils.Response_Firmware_Version())) {
							if (proStatus != procedureStatus.FirmVerChk) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.FirmVerChk.status());
							} else {
								// The four version bytes are read as one big-endian number. For
								// example, 00 01 02 03 gives 0x00010203 = 66051. Eight hex digits
								// above 7fffffff make parseInt throw.
								String Certain_hex = String.format("%02x",
										filedata[8])
										+ String.format("%02x", filedata[9])
										+ String.format("%02x", filedata[10])
										+ String.format("%02x", filedata[11]);

								int Certain = Integer.parseInt(Certain_hex, 16);

								String Check_hex = String.format("%02x",
										data[4]) + String.format("%02x", data[5])
										+ String.format("%02x", data[6])
										+ String.format("%02x", data[7]);

								int Check = Integer.parseInt(Check_hex, 16);

								// The device version must be at least the file's version; equal
								// versions pass.
								if (Check >= Certain) {
									transmittingStatus = 3;
									MainActivity.Log.i(TAG,
											"Firmware version matched.");
									CHKPT7_F1_FIRMWARE_OK = true;
									CHKPT7_F2_FIRMWARE_OK = true;
									taggingPoints(procedureFlowString.get(6));
									// check_ota_loop reads as 3 when never stored. Only a stored 1
									// takes the OTA loop path; any other value goes straight to
									// the procedure start.
									int OTALop = MainActivity.sharedPref
											.getInt(getString(R.string.check_ota_loop),
													3);

									byte[] tempWrite = null;
									if (OTALop == 1) {
										if (skipOTALoop) {
											proStatus = procedureStatus.HighSpdStructure;
											tempWrite = Utils
													.Request_High_Speed_Structure();
										} else {
											proStatus = procedureStatus.OTALoop;
											tempWrite = Utils.Request_OTA_Loop();
										}
									} else {
										proStatus = procedureStatus.PrepareStart;
										tempWrite = Utils
												.Update_Procedure_Start();
									}
									if (cmdChar.setValue(tempWrite)) {
										MainActivity.Log
												.i(TAG,
														"Set next request successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Next request setting has failed.");
									}

									if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
										MainActivity.Log
												.i(TAG,
														"Write descriptor successfully.");
									} else {
										MainActivity.Log
												.i(TAG,
														"Descriptor-writing has failed.");
									}

									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
											+ "%");
								} else {
									tvError.setText(R.string.error_match_firmware);
								}
							}
						}

						if (Arrays.equals(temp, Utils.Response_OTA_Loop())) {
							if (proStatus != procedureStatus.OTALoop) {
								// A loop response while proStatus is FirstOTALoopCheck is a probe
								// result. Support is stored as 1 and file choosing is enabled
								// again, instead of the update going on.
								if (proStatus == procedureStatus.FirstOTALoopCheck) {
									skipOTALoop = true;
									MainActivity.editor.putInt(
											getString(R.string.check_ota_loop), 1);
									MainActivity.editor.commit();
									isOTALoop = true;
									Handler handler = new Handler();
									Thread tDisconnect = new Thread(
											new Runnable() {
												public void run() {
													tvStatusBar.setText("");
													btnChooseFile.setEnabled(true);
												}
											});
									handler.post(tDisconnect);
								} else {
									// Besides reporting the wrong procedure, this stores
									// first_disconnect_flag as 0.
									MainActivity.editor.putInt(getString(R.string.first_disconnect_flag),0);
									MainActivity.editor.commit();
									detectedWrongProcedure(proStatus.status() + "-" + procedureStatus.OTALoop.status());
								}
							} else {
								proStatus = procedureStatus.HighSpdStructure;
								MainActivity.Log.i(TAG, "OTA loop.");
								if (cmdChar.setValue(Utils
										.Request_High_Speed_Structure())) {
									MainActivity.Log.i(TAG, "Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,	"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG, "Write characteristic successfully.");
								} else {
									MainActivity.Log.i(TAG,	"characteristic-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress.getProgress() + 1);
								tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100)) + "%");
							}
						}

						if (Arrays.equals(temp, Utils.Response_High_Speed_Structure())) {
							if (proStatus != procedureStatus.HighSpdStructure) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.HighSpdStructure.status());
							} else {
								highSpeedMode = true;
								proStatus = procedureStatus.PrepareStart;
								MainActivity.Log.i(TAG, "OTA loop .");
								if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
									MainActivity.Log.i(TAG, "Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG, "Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG, "Write characteristic successfully.");
								} else {
									MainActivity.Log.i(TAG, "characteristic-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress.getProgress() + 1);
								tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100)) + "%");
							}
						}

						if (Arrays.equals(temp,Utils.Update_Procedure_Start_Success())) {
							transmittingStatus = 4;
							proStatus = procedureStatus.DataTransferring;
							// Reset enable complete flag before enabling
							// notifications on the data characteristic
							bleService.getBleManager().resetNotifyEnableCompleteFlag();
							MainActivity.Log
									.i(TAG,
											"Reset flag :"
													+ bleService.getBleManager()
															.isFlagReset());


							BluetoothGattService service = bleService.getBleManager()
									.getSupportedGattService(
											UUID_OTA);
							dataChar = service
									.getCharacteristic(UUID_OTA_DATA);
							if (dataChar != null) {
								MainActivity.Log
										.i(TAG,
												"Get characteristic again: success");
							}
							// The complete flag was reset just before this call, so the wait below
							// ends on this enable and not on an earlier one. The callback passed
							// here does nothing.
							bleService.getBleManager().notifyCharacteristic(dataChar,
									true, new CallBack() {

										@Override
										public void callBack(
												BluetoothGattDescriptor descriptor,
												int status) {
										}
									});

							// Each block starts from its own file offset and device address. This
							// response arrives once per block, because a finish on any block but
							// the last asks for Update_Procedure_Start again.
							head = startHead[currentBlock];
							MainActivity.Log.i(TAG, "head" + head);
							
							if(highSpeedMode){
								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								currentAddress = startAddress.get(currentBlock);
								MainActivity.Log
										.i(TAG, "startAddress "
												+ Utils.byteArray2String(currentAddress));
								if (dataChar.setValue(
										Utils.Data_Request(currentAddress,
												new byte[] { 0x10 },
												updateData))) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}
								
								boolean Enable;
								Enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
								MainActivity.Log.i(TAG, "Enable: " + String.valueOf(Enable));

								// WaitNotifyEnable
								long startTime = System.nanoTime();
								// Spins on the calling thread until the notify enable completes.
								// The first data request is written only after notifications on
								// the data characteristic are on.
								while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) 
								{
									// EMPTY
								}
								long waitTime = System.nanoTime() - startTime;
								MainActivity.Log.i(TAG,
										"Waiting for notify enable : "
												+ String.valueOf(waitTime)
												+ " nano seconds");
								
								// Retries at once, without pause, until the write is accepted.
								while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG, "Write failed, retry.");
								}
								
								//WaitOnCharacteristicWriteCompleted
								while(onCharacteristicWriteLock)
								{
									try {
										Thread.sleep(2);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// The flag is set again only after the wait above has seen it
								// false, marking the write just queued as pending. That wait does
								// not end until something clears the flag.
								onCharacteristicWriteLock = true;
								
								pgbProgress.setProgress(pgbProgress.getProgress()+1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								updateCount[currentBlock]--;
								
								// The first packet plus these three puts four packets out before
								// any data notification. That is the same batch size the data
								// characteristic handler sends per notification.
								for(int j = 0 ; j < 3 ; j++){
									MainActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);
									
									// Steps the 3-byte address by the 16-byte packet size, going
									// through hex text. For example, 00 0f f0 is 0x000ff0, plus 16
									// gives 0x001000, which becomes "1000", is padded to "001000"
									// and then to bytes 00 10 00. Above 0xfffff0 the sum has seven
									// digits and no padding applies.
									String SumInt = String
											.valueOf(Integer
													.parseInt(String.format(
															"%02x",
															currentAddress[0])
															+ String.format(
																	"%02x",
																	currentAddress[1])
															+ String.format(
																	"%02x",
																	currentAddress[2]),
															16) + 16);
									String strUpdateAddress = Integer.toHexString(Integer
											.valueOf(SumInt));
									if (strUpdateAddress.length() < 6) {
										int dif = 6 - strUpdateAddress.length();
										for (int i = 0; i < dif; i++) {
											strUpdateAddress = "0"
													+ strUpdateAddress;
										}
									}
									currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
									MainActivity.Log.i(TAG, "currentAddress "
											+ Utils.byteArray2String(currentAddress));

									for (int i = 0; i < 16; i++) {
										updateData[i] = filedata[head];
										head++;
									}

									dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
									while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
										MainActivity.Log.i(TAG, "Write failed, retry.");
									}

									//WaitOnCharacteristicWriteCompleted
									MainActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock);								
									while(onCharacteristicWriteLock)
									{
										try {
											Thread.sleep(2);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									MainActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock);	
									onCharacteristicWriteLock = true;
									
									pgbProgress.setProgress(pgbProgress
											.getProgress() + 1);
									tvPercent.setText(String
											.valueOf((int) ((((double) pgbProgress
													.getProgress() / pgbProgress
													.getMax())) * 100))
													+ "%");
									updateCount[currentBlock]--;
								}
							}
							else{
								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								currentAddress = startAddress.get(currentBlock);
								MainActivity.Log
										.i(TAG, "startAddress "
												+ Utils.byteArray2String(currentAddress));
								if (dataChar.setValue(
										Utils.Data_Request(currentAddress,
												new byte[] { 0x10 },
												updateData))) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}
								
								boolean Enable;
								Enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
								MainActivity.Log.i(TAG, "Enable: " + String.valueOf(Enable));

								// WaitNotifyEnable
								long startTime = System.nanoTime();
								while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) 
								{
									// EMPTY
								}
								long waitTime = System.nanoTime() - startTime;
								MainActivity.Log.i(TAG,
										"Waiting for notify enable : "
												+ String.valueOf(waitTime)
												+ " nano seconds");
								// In normal mode this first data write is tried once. The packets
								// after it are driven by the data responses.
								if (bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								updateCount[currentBlock]--;
							}							
							
							CHKPT8_F1_LETS_START = true;
							CHKPT8_F2_LETS_START = true;
							taggingPoints(procedureFlowString.get(7));
							MainActivity.Log.i(TAG,"Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
							UpdatingStartTime = System.nanoTime();
						}

						if (Arrays.equals(temp,
								Utils.Update_Procedure_Finish_Success())) {
							transmittingStatus = 6;
							proStatus = procedureStatus.ProcedureEnd;
							// currentBlock counts finished blocks. When it reaches blockSize, the
							// procedure end is requested; otherwise the next block is started.
							currentBlock++;
							if (blockSize == currentBlock) {
								// With OTAstatus equal to STATUS_2, the update counts as done and
								// both chosen files are dropped. With STATUS_1, only the library
								// end checkpoint is tagged and the files stay chosen.
								if (Arrays.equals(OTAstatus, STATUS_2)) {
									MainActivity.Log.i(TAG,
											"set UpdateDone = 1");							
									UpdateDone = 1;
									CHKPT12_F2_APP_END_BIN = true;
									taggingPoints(procedureFlowString.get(11));
									file1HasBeenSelected = false;
									file2HasBeenSelected = false;
									file = null;
									filedata = null;
									file2 = null;
									filedata2 = null;
								} else if (Arrays.equals(OTAstatus, STATUS_1)) {
									CHKPT9_F2_LIB_END_BIN = true;
									taggingPoints(procedureFlowString.get(8));
								}
								if (OTAmode == 1) {
									MainActivity.Log.i(TAG,
											"set OneBinUpdateDone = 1");
									MainActivity.editor.putInt(
											getString(R.string.updating_result),
											1);
									MainActivity.editor.commit();
									OneBinUpdateDone = 1;
									CHKPT9_F1_END_BIN = true;
									taggingPoints(procedureFlowString.get(8));
									file1HasBeenSelected = false;
									file = null;
									filedata = null;
								}
								closeGattConnectionFlag = true;
								if (cmdChar
										.setValue(Utils
												.Update_Procedure_End())) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								// Notification 1 mirrors the progress bar only while pauseUpdating
								// is set.
								if(pauseUpdating){
									String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
											+ "%";
									builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
									.setContentText(progress);
									manager.notify(1, builder.build());
								}		
							} else {
								if (cmdChar
										.setValue(Utils
												.Update_Procedure_Start())) {
									MainActivity.Log.i(TAG,
											"Set next request successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Next request setting has failed.");
								}

								if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
									MainActivity.Log.i(TAG,
											"Write descriptor successfully.");
								} else {
									MainActivity.Log.i(TAG,
											"Descriptor-writing has failed.");
								}

								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
							}
						}

						if (Arrays.equals(temp, Utils.Update_Procedure_End_Success())) {
							if (proStatus != procedureStatus.ProcedureEnd) {
								detectedWrongProcedure(proStatus.status()
										+ "-"
										+ procedureStatus.ProcedureEnd
												.status());
							} else {
								transmittingStatus = -1;
								proStatus = procedureStatus.Normal;
								if (Arrays.equals(OTAstatus, STATUS_2)) {
									CHKPT13_F2_THIRD_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(12));
								} else if (Arrays.equals(OTAstatus, STATUS_1)) {
									CHKPT10_F2_SECOND_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(9));
								} else if (OTAmode == 1) {
									CHKPT10_F1_SECOND_DISCONNECT = true;
									taggingPoints(procedureFlowString.get(9));
								}
								// UpdatingStartTime is set again at every block start, so this
								// measures from the start of the last block. For example,
								// 12,500,000,000 ns logs 12.5.
								UpdatingEndTime = System.nanoTime();
								double UpdatingTotalTime = (UpdatingEndTime - UpdatingStartTime) / 1000000000.0;
								MainActivity.Log.i(TAG, "Total updaing time: " + String.valueOf(UpdatingTotalTime));
								tvStatusBar.setText(R.string.update_successfully);
								MainActivity.Log.i(TAG, "Update successfully");
							}
						}
						break;
					}
				} else {
					tvError.setText(R.string.error_incorrect_data_length);
				}
			}
		}
		// check DATA UUID
		else if (characteristicUUid.equals(UUID_OTA_DATA.toString())) {

			if (data.length > 3) {

				switch (data[3]) {

				case 0x02:// Undefined Command
					tvError.setText(R.string.error_undefined_opcode);
					return;

				case 0x03:// Unknown data format
					tvError.setText(R.string.error_unknown_data_format);
					return;
				}
			}
			if (highSpeedMode) {

				// In high speed mode, every notification on the data characteristic sends a batch
				// of four packets. updateCount is checked once before the batch, not between its
				// packets.
				if (updateCount[currentBlock] > 0) {			

					Handler handler = new Handler();
					// This Thread is never started. Handler.post only runs its run() on the looper
					// of the thread that created the Handler, so the batch runs there after this
					// call returns.
					Thread tDisconnect = new Thread(new Runnable() {
						public void run() {
							for (int j = 0; j < 4 ; j++) {	
								MainActivity.Log.i(TAG, "updateCount: " + 
										updateCount[currentBlock]);
								String SumInt = String
										.valueOf(Integer
												.parseInt(String.format(
														"%02x",
														currentAddress[0])
														+ String.format(
																"%02x",
																currentAddress[1])
														+ String.format(
																"%02x",
																currentAddress[2]),
														16) + 16);
								String strUpdateAddress = Integer.toHexString(Integer
										.valueOf(SumInt));
								if (strUpdateAddress.length() < 6) {
									int dif = 6 - strUpdateAddress.length();
									for (int i = 0; i < dif; i++) {
										strUpdateAddress = "0"
												+ strUpdateAddress;
									}
								}
								currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
								MainActivity.Log.i(TAG, "currentAddress "
										+ Utils.byteArray2String(currentAddress));

								for (int i = 0; i < 16; i++) {
									updateData[i] = filedata[head];
									head++;
								}

								dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
								while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
									MainActivity.Log.i(TAG, "Write failed, retry.");
								}
								
								//WaitOnCharacteristicWriteCompleted
								MainActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock);								
								while(onCharacteristicWriteLock)
								{
									try {
										Thread.sleep(2);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								MainActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock);	
								onCharacteristicWriteLock = true;
								
								pgbProgress.setProgress(pgbProgress
										.getProgress() + 1);
								tvPercent.setText(String
										.valueOf((int) ((((double) pgbProgress
												.getProgress() / pgbProgress
												.getMax())) * 100))
										+ "%");
								updateCount[currentBlock]--;
							}
							if(pauseUpdating){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
							
						}

					});

					handler.post(tDisconnect);

				} else {
					transmittingStatus = 5;
					proStatus = procedureStatus.ProcedureFin;
					cmdChar.setValue(Utils.Update_Procedure_Finish());
					// The finish command is a write with response. The write type stays set on
					// cmdChar for later command writes.
					cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					bleService.getBleManager().writeCharacteristic(cmdChar);
					pgbProgress.setProgress(pgbProgress
							.getProgress() + 1);
					tvPercent.setText(String
							.valueOf((int) ((((double) pgbProgress
									.getProgress() / pgbProgress
									.getMax())) * 100))
							+ "%");
					if(pauseUpdating){
						String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
								+ "%";
						builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
						.setContentText(progress);
						manager.notify(1, builder.build());
					}					
				}
			}			
			else {
				byte[] temp = { data[0], data[1], data[2], data[3] };
				// In normal mode, the next packet is sent only after the device acknowledges the
				// address of the previous one.
				if (Arrays.equals(temp, Utils.Data_Response_Success(currentAddress))) {
					if (data.length > 3) {
						if (updateCount[currentBlock] > 0) {
							
							String SumInt = String
									.valueOf(Integer
											.parseInt(String.format(
													"%02x",
													currentAddress[0])
													+ String.format(
															"%02x",
															currentAddress[1])
													+ String.format(
															"%02x",
															currentAddress[2]),
													16) + 16);
							String strUpdateAddress = Integer.toHexString(Integer
									.valueOf(SumInt));
							if (strUpdateAddress.length() < 6) {
								int dif = 6 - strUpdateAddress.length();
								for (int i = 0; i < dif; i++) {
									strUpdateAddress = "0"
											+ strUpdateAddress;
								}
							}
							currentAddress = Utils.hexStringToByteArray(strUpdateAddress);
							MainActivity.Log.i(TAG, "currentAddress "
									+ Utils.byteArray2String(currentAddress));

							for (int i = 0; i < 16; i++) {
								updateData[i] = filedata[head];
								head++;
							}

							// The write runs later on the looper, so progress and updateCount move
							// before the packet is sent. currentAddress and updateData are read
							// only when it runs.
							Handler handler = new Handler();
							Thread tDisconnect = new Thread(new Runnable() {
								public void run() {

									dataChar.setValue(Utils.Data_Request(currentAddress, new byte[] { 0x10 }, updateData));
									bleService.getBleManager().writeCharacteristic(dataChar);
								}

							});

							handler.post(tDisconnect);

							pgbProgress.setProgress(pgbProgress
									.getProgress() + 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100))
									+ "%");
							updateCount[currentBlock]--;
							// Refresh the notification every fourth packet
							if(pauseUpdating && (updateCount[currentBlock]%4 == 0)){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
						} else {
							transmittingStatus = 5;
							proStatus = procedureStatus.ProcedureFin;
							cmdChar.setValue(Utils.Update_Procedure_Finish());
							cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							bleService.getBleManager().writeCharacteristic(cmdChar);
							pgbProgress.setProgress(pgbProgress
									.getProgress() + 1);
							tvPercent.setText(String
									.valueOf((int) ((((double) pgbProgress
											.getProgress() / pgbProgress
											.getMax())) * 100))
									+ "%");
							if(pauseUpdating){
								String progress = String.valueOf((int) ((((double) pgbProgress.getProgress() / pgbProgress.getMax())) * 100))
										+ "%";
								builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
								.setContentText(progress);
								manager.notify(1, builder.build());
							}
						}

					}

				}

				else {
					MainActivity.Log
							.i(TAG, "onDataAvailable receive incorrect data");
				}
			}

		} else {
			MainActivity.Log.i(TAG, "onDataAvailable incorrect UUID");
		}

	}

}

package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the firmware side of a BLE device that the app updates (no such device exists on
 * these machines). It offers the GATT services of its kind, keeps every write it receives and
 * the image bytes at their addresses, and computes each answer from what it receives, as the
 * app's own frames (Utils, Update.onDataAvailable, checkFile, check3byteUUID) expect.
 */
public class StandInDevice {
    public enum Kind { OTA_FLOW1, OTA_FLOW2, THREE_BYTE, BOTH_SERVICES }

    static final UUID OTA = uuid(0xfeba), OTA_DATA = uuid(0xfa10), OTA_CMD = uuid(0xfa11), OTA_STATUS = uuid(0xfa12);
    static final UUID THREE = uuid(0xffb0), THREE_RESP = uuid(0xffb1), THREE_WRITE = uuid(0xffb2), THREE_SELECT = uuid(0xffb3);
    static final UUID DESCRIPTION = uuid(0x2901), CONFIG = uuid(0x2902);

    public final String address;
    public final String name;
    public final Kind kind;
    public final boolean otaLoop;
    public final byte[] customer, product, firmware;

    /** Every write, in order: the characteristic's 16-bit id and the bytes. */
    public final List<String> received = new ArrayList<String>();
    /** OTA image bytes by device address. */
    public final Map<Integer, Byte> memory = new TreeMap<Integer, Byte>();
    /** 3-byte payload, in the order the data frames came. */
    public final ByteArrayOutputStream payload = new ByteArrayOutputStream();
    /** Flow 2 status: 01 00 runs the app, 02 00 takes the Lib image, 02 01 the App image. */
    public volatile byte[] status = {1, 0};
    public volatile int restarts;
    /** A silent device connects but never reports its services. */
    public volatile boolean silent;
    /** Such a device has the OTA loop but answers 0C (high speed) with 02. */
    public volatile boolean noHighSpeed;

    private boolean libModeOnLinkDrop, highSpeed, sevenByte, counterGap, procedure;
    private int packets, expectedCounter;

    public StandInDevice(String address, String name, Kind kind, boolean otaLoop, byte[] customer, byte[] product, byte[] firmware) {
        this.address = address;
        this.name = name;
        this.kind = kind;
        this.otaLoop = otaLoop;
        this.customer = customer;
        this.product = product;
        this.firmware = firmware;
    }

    static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /** The answer to a write: on which characteristic it comes, and its bytes. */
    public static class Answer {
        final UUID service, characteristic;
        final byte[] value;

        Answer(UUID service, UUID characteristic, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /** Fresh GATT services of this device's kind, as a new connection discovers them. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        if (kind != Kind.THREE_BYTE) {
            BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ota.addCharacteristic(characteristic(OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, "OTA_DATA"));
            ota.addCharacteristic(characteristic(OTA_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE, "OTA_CMD"));
            if (kind == Kind.OTA_FLOW2) {
                BluetoothGattCharacteristic state = characteristic(OTA_STATUS, BluetoothGattCharacteristic.PROPERTY_READ, null);
                state.setValue(status.clone());
                ota.addCharacteristic(state);
            }
            services.add(ota);
        }
        if (kind == Kind.THREE_BYTE || kind == Kind.BOTH_SERVICES) {
            BluetoothGattService three = new BluetoothGattService(THREE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            three.addCharacteristic(characteristic(THREE_RESP, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
            three.addCharacteristic(characteristic(THREE_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null));
            BluetoothGattCharacteristic select = characteristic(THREE_SELECT, BluetoothGattCharacteristic.PROPERTY_READ, null);
            select.setValue(kind == Kind.BOTH_SERVICES ? "USER_APP_OTA".getBytes(StandardCharsets.US_ASCII) : firmware.clone());
            three.addCharacteristic(select);
            services.add(three);
        }
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties, String description) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        int readWrite = BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE;
        if (description != null) {
            BluetoothGattDescriptor text = new BluetoothGattDescriptor(DESCRIPTION, readWrite);
            text.setValue(description.getBytes(StandardCharsets.US_ASCII));
            characteristic.addDescriptor(text);
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, readWrite));
        }
        return characteristic;
    }

    /** The link went down; a flow 2 device that granted the update start now runs in Lib mode. */
    synchronized void linkDown() {
        if (libModeOnLinkDrop) {
            libModeOnLinkDrop = false;
            status = new byte[]{2, 0};
        }
    }

    /** The device restarts after the procedure end: flow 2 moves from Lib to App to running. */
    synchronized void restart() {
        restarts++;
        if (Arrays.equals(status, new byte[]{2, 0})) {
            status = new byte[]{2, 1};
        } else if (Arrays.equals(status, new byte[]{2, 1})) {
            status = new byte[]{1, 0};
        }
    }

    /**
     * Takes one write and returns the answers. The last answer of a procedure end (07 on the OTA
     * command, the end frame on 0xffb2) is followed by a restart, which the radio carries out.
     */
    synchronized List<Answer> receive(UUID characteristic, byte[] bytes, boolean[] restartAfter) {
        received.add(String.format("%04x:", (characteristic.getMostSignificantBits() >> 32) & 0xffff) + hex(bytes));
        List<Answer> answers = new ArrayList<Answer>();
        if (OTA_CMD.equals(characteristic) && bytes.length >= 1) {
            byte[] answer = command(bytes[0], restartAfter);
            if (answer != null) {
                answers.add(new Answer(OTA, OTA_CMD, answer));
            }
        } else if (OTA_DATA.equals(characteristic) && bytes.length >= 4 && procedure) {
            int at = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16;
            if (bytes[3] != 0x10 || bytes.length != 20) {
                answers.add(new Answer(OTA, OTA_DATA, new byte[]{bytes[0], bytes[1], bytes[2], 0x03}));
            } else {
                for (int i = 0; i < 16; i++) {
                    memory.put(at + i, bytes[4 + i]);
                }
                packets++;
                if (!highSpeed || packets % 4 == 0) {
                    answers.add(new Answer(OTA, OTA_DATA, new byte[]{bytes[0], bytes[1], bytes[2], 0x01}));
                }
            }
        } else if (THREE_WRITE.equals(characteristic)) {
            byte[] answer = threeByte(bytes, restartAfter);
            if (answer != null) {
                answers.add(new Answer(THREE, THREE_RESP, answer));
            }
        }
        return answers;
    }

    private byte[] command(byte op, boolean[] restartAfter) {
        switch (op) {
            case 0x01:
                return withValue(op, customer);
            case 0x02:
                return withValue(op, product);
            case 0x03:
                return withValue(op, firmware);
            case 0x0B:
                return new byte[]{0x08, 0x02, op, (byte) (otaLoop ? 0x01 : 0x02)};
            case 0x0C:
                highSpeed = otaLoop && !noHighSpeed;
                return new byte[]{0x08, 0x02, op, (byte) (highSpeed ? 0x01 : 0x02)};
            case 0x09:
                if (kind == Kind.OTA_FLOW2) {
                    libModeOnLinkDrop = true;
                    return new byte[]{0x08, 0x02, op, 0x01};
                }
                return withValue(op, firmware);
            case 0x04:
                packets = 0;
                procedure = true;
                return new byte[]{0x08, 0x02, op, 0x01};
            case 0x05:
                return new byte[]{0x08, 0x02, op, 0x01};
            case 0x07:
                highSpeed = false;
                procedure = false;
                restartAfter[0] = true;
                return new byte[]{0x08, 0x02, op, 0x01};
            default:
                // 06 and 0A abort the procedure: data is no longer taken.
                highSpeed = false;
                procedure = false;
                packets = 0;
                return null;
        }
    }

    private static byte[] withValue(byte op, byte[] value) {
        return new byte[]{0x08, 0x06, op, 0x01, value[0], value[1], value[2], value[3]};
    }

    private byte[] threeByte(byte[] bytes, boolean[] restartAfter) {
        int head = bytes[0] & 0xff;
        if (head == 0xFC && bytes.length >= 3 && bytes[1] == 0x12 && (bytes[2] & 0xff) == 0xCC) {
            sevenByte = bytes.length == 7;
            expectedCounter = 1;
            counterGap = false;
            payload.reset();
            return echo(new byte[]{(byte) 0xAC, (byte) 0xED, (byte) 0xAC}, bytes);
        }
        if (head == 0xFA && (bytes.length == 18 || bytes.length == 19)) {
            int counter = bytes.length == 18 ? bytes[1] & 0xff
                    : sevenByte ? (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff)
                    : (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8;
            counterGap |= counter != (bytes.length == 18 ? expectedCounter & 0xff : expectedCounter);
            expectedCounter = counter + 1;
            payload.write(bytes, bytes.length - 16, 16);
            byte[] answer = bytes.clone();
            answer[0] = (byte) 0xAA;
            return answer;
        }
        if (head == 0xFC && bytes.length >= 3 && bytes[1] == 0x23 && (bytes[2] & 0xff) == 0xCC) {
            restartAfter[0] = true;
            return echo(new byte[]{(byte) 0xAC, (byte) (counterGap ? 0xAE : 0xDC), (byte) 0xAC}, bytes);
        }
        return null;
    }

    /** The answer's three header bytes followed by the request's fields after its header. */
    private static byte[] echo(byte[] header, byte[] request) {
        byte[] answer = Arrays.copyOf(request, request.length);
        System.arraycopy(header, 0, answer, 0, 3);
        return answer;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}

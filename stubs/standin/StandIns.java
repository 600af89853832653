package standin;

import standin.StandInDevice.Kind;

/**
 * The stand-in devices of the README's start and the tests, one of each kind. Their versions are
 * made up; an image for one of them carries its customer and product bytes.
 */
public class StandIns {
    public static final byte[] CUSTOMER = {0x00, 0x00, 0x12, 0x34};
    public static final byte[] PRODUCT = {0x00, 0x00, 0x56, 0x78};
    public static final byte[] FIRMWARE = {0x00, 0x00, 0x01, 0x00};

    public static StandInDevice flow1() {
        return new StandInDevice("00:11:22:33:44:01", "OTA Flow1", Kind.OTA_FLOW1, false, CUSTOMER, PRODUCT, FIRMWARE);
    }

    public static StandInDevice flow1Loop() {
        return new StandInDevice("00:11:22:33:44:02", "OTA Flow1 Loop", Kind.OTA_FLOW1, true, CUSTOMER, PRODUCT, FIRMWARE);
    }

    public static StandInDevice flow2() {
        return new StandInDevice("00:11:22:33:44:03", "OTA Flow2", Kind.OTA_FLOW2, false, CUSTOMER, PRODUCT, FIRMWARE);
    }

    public static StandInDevice threeByte() {
        return new StandInDevice("00:11:22:33:44:04", "3-Byte", Kind.THREE_BYTE, false, CUSTOMER, PRODUCT, FIRMWARE);
    }

    public static StandInDevice both() {
        return new StandInDevice("00:11:22:33:44:05", "Both Services", Kind.BOTH_SERVICES, false, CUSTOMER, PRODUCT, FIRMWARE);
    }

    public static StandInDevice[] all() {
        return new StandInDevice[]{flow1(), flow1Loop(), flow2(), threeByte(), both()};
    }
}

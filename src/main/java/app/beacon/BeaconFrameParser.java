/*
 * Reads iBeacon fields from a raw advertisement by offsets counted from the array end, past its
 * last 32 bytes. In a 62-byte record, uuid is bytes 9-24 as hex, major is bytes 25-26 and minor is
 * bytes 27-28, each read as a big-endian unsigned number.
 */
package app.beacon;

public enum BeaconFrameParser {
    ;

    public static String parseMajor(byte[] scanRecord) throws Exception {
         return String.valueOf(((int) scanRecord[scanRecord.length - 32 - 5] & 0xff) * 256 + ((int) scanRecord[scanRecord.length - 32 - 4] & 0xff));
    }

    public static String parseMinor(byte[] scanRecord) throws Exception {
        return String.valueOf(((int) scanRecord[scanRecord.length - 32 - 3] & 0xff) * 256 + ((int) scanRecord[scanRecord.length - 32 - 2] & 0xff));

    }

    public static String parseUuid(byte[] scanRecord) throws Exception {
        String res = "";
        for (int index = 9; index < scanRecord.length - 32 - 5; ++index) {
            res += String.format("%02x", scanRecord[index]);
        }
        return res;
    }
}

/*
 * Reads uuid, major and minor by offsets from the end of a 23-byte iBeacon manufacturer payload.
 * The uuid is bytes 2-17 as 32 hex characters, major is bytes 18-19 and minor is bytes 20-21; the
 * last byte is not read. For example, bytes 0x01,0x02 give a major of 258.
 */
package app.beacon;

enum ShortFrameParser {
    ;
    public static String parseMajor(byte[] scanRecord) throws Exception {
        return String.valueOf(((int) scanRecord[scanRecord.length - 5] & 0xff) * 256 + ((int) scanRecord[scanRecord.length - 4] & 0xff));
    }

    public static String parseMinor(byte[] scanRecord) throws Exception {
        return String.valueOf(((int) scanRecord[scanRecord.length - 3] & 0xff) * 256 + ((int) scanRecord[scanRecord.length - 2] & 0xff));
    }

    public static String parseUuid(byte[] scanRecord) throws Exception {
        String res = "";
        for (int index = 2; index < scanRecord.length-5; ++index) {
            res += String.format("%02x", scanRecord[index]);
        }
        return res;
    }
}

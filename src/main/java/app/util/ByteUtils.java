/*
 * Static helpers that turn bytes into unsigned ints, hex text, ASCII and 4-byte numbers; none
 * keeps state.
 */
package app.util;

/**
 * Byte conversions shared by the connections, the drivers and the encoders.
 */
public class ByteUtils {

    /**
     * The byte as 0..255.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static byte toByte(int value) {
        return (byte) value;
    }

    /**
     * Each int becomes one byte (its low 8 bits).
     */
    public static byte[] toBytes(int[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    /**
     * Two hex digits, for the logs.
     */
    public static String toHexByte(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String toHexString(long value) {
        return Long.toHexString(value);
    }

    /**
     * The 4 printer status bytes as one value, byte 0 lowest.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        // Reads bytes 3 down to 0 so that byte 0 lands lowest: {0x01, 0x02, 0x03, 0x04} gives
        // 0x04030201. Fewer than 4 bytes throw, and bytes past index 3 are ignored.
        for (int i = 3; i >= 0; i--)
            result = (result << 8) | toUnsigned(bytes[i]);
        return result;
    }

    /**
     * The 4 scanner status bytes as one value, byte 0 highest.
     */
    public static long bytesToStatus(byte[] bytes) {
        long result = 0;
        // The same bytes in forward order: {0x01, 0x02, 0x03, 0x04} gives 0x01020304.
        for (int i = 0; i < 4; i++)
            result = (result << 8) | toUnsigned(bytes[i]);
        return result;
    }

    /**
     * A 4-byte little-endian size.
     */
    public static int bytesToInt(byte[] bytes) {
        // The cast keeps the low 32 bits, so a top byte of 0x80 or more gives a negative int.
        return (int) bytesToLong(bytes);
    }

    /**
     * One char per byte, for comparing protocol tags.
     */
    public static String toAscii(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append((char) toUnsigned(bytes[i]));
        return sb.toString();
    }

    /**
     * Hex, as in the USB VID/PID line.
     */
    public static String format(int value) {
        return String.format("%04X", value);
    }
}

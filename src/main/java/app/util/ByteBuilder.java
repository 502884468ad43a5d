/*
 * Collects command bytes in an array that doubles when full, with its live data and count public;
 * toByteArray copies out exactly count bytes.
 */
package app.util;

/**
 * A growable byte buffer for building printer commands.
 */
public class ByteBuilder {

    public byte[] data = new byte[64];
    public int count = 0;

    public void appendByte(int value) {
        // Doubling, 64 to 128 to 256, keeps the cost of each append constant on average.
        if (count == data.length) {
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        // Only the low 8 bits are kept: 0x1B stays 0x1B, and 0x11B also becomes 0x1B.
        data[count++] = (byte) value;
    }

    public void append(int[] values) {
        for (int v : values)
            appendByte(v);
    }

    public void append(ByteBuilder other) {
        for (int i = 0; i < other.count; i++)
            appendByte(other.data[i]);
    }

    /**
     * The number as ASCII decimal digits, as the raster commands take it.
     */
    public void appendValue(int value) {
        // 120 appends 0x31 0x32 0x30; a negative value starts with '-'.
        for (char c : Integer.toString(value).toCharArray())
            appendByte(c);
    }

    public int size() {
        return count;
    }

    public byte byteAt(int index) {
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("index " + index);
        return data[index];
    }

    public void remove(int index) {
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("index " + index);
        // Later bytes shift down by one, so a removal costs as much as the bytes after index.
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        count--;
    }

    public void clear() {
        count = 0;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[count];
        System.arraycopy(data, 0, result, 0, count);
        return result;
    }
}

/*
 * Decodes the flags byte of a feature reply into three booleans, which parse sets together.
 */
package app.util;

/**
 * What the printer reports it can do, from its reply to GET FEATURES (CMD_FS_DD).
 * <p>
 * Reply layout: one flags byte; bit 0 (0x01) veriprint available, bit 1 (0x02) void available,
 * bit 2 (0x04) 300 dpi head. Bytes after the first are ignored. A printer that does not answer
 * keeps every flag off.
 */
public class PrinterFeatures {

    public static final int FLAG_VERIPRINT = 0x01;
    public static final int FLAG_VOID = 0x02;
    public static final int FLAG_300DPI = 0x04;

    public boolean veriprintAvailable = false;
    public boolean voidAvailable = false;
    public boolean is300Dpi = false;

    public void parse(byte[] reply, int length) {
        // A length of 0 or less leaves the flags as they were, including values from an earlier
        // parse.
        if (length < 1)
            return;
        // 0x05, for example, sets veriprint and 300 dpi and clears void.
        int flags = ByteUtils.toUnsigned(reply[0]);
        veriprintAvailable = (flags & FLAG_VERIPRINT) != 0;
        voidAvailable = (flags & FLAG_VOID) != 0;
        is300Dpi = (flags & FLAG_300DPI) != 0;
    }
}

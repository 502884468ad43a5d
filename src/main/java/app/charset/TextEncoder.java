/*
 * Converts a string to printer bytes in three steps: an optional ESC t prefix found through
 * CodePageTables, one encoder built up front from the page's Java charset name, and a
 * per-character loop that tries the byte table, plain ASCII, the charset and '?' in that order.
 */
package app.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import app.util.ByteBuilder;

/**
 * Turns text into the bytes of a printer code page.
 */
public class TextEncoder {

    public static final int CMD_ESC = 0x1B;
    public static final int CMD_SELECT_TABLE = 0x74;

    /**
     * Page 0 keeps the printer's page and sends the text as IBM437. Another page is selected with
     * ESC t and its table number, then each character goes through the page's byte table or its
     * Java charset; a character the page cannot hold goes out as '?'. nativeWidth, nativeHeight and
     * compact concern text drawn by the native library, which this encoding does not use.
     */
    public static byte[] encode(String text, CodePageTables.CodePage[] pages, int codePage,
                                int nativeWidth, int nativeHeight, boolean compact) {
        ByteBuilder out = new ByteBuilder();
        if (codePage != 0) {
            int index = CodePageTables.findEntryIndex(pages, codePage);
            // The prefix is sent only when the page is in pages and has a non-negative hostCode;
            // otherwise the text is still encoded for codePage, without switching the printer's
            // table.
            if (index >= 0 && pages[index].hostCode >= 0) {
                out.appendByte(CMD_ESC);
                out.appendByte(CMD_SELECT_TABLE);
                out.appendByte(pages[index].hostCode);
            }
        }
        Charset charset = null;
        CharsetEncoder encoder = null;
        try {
            charset = Charset.forName(CodePageTables.charsetNameFor(codePage));
            encoder = charset.newEncoder();
        } catch (Exception e) {
            // no Java charset for this page: only ASCII goes out as it is
        }
        // Each char is encoded on its own, so without a byte table both halves of a surrogate pair
        // fail canEncode, and a character outside the BMP becomes two '?'.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            byte[] bytes;
            try {
                if (CodePageTables.hasByteTable(codePage))
                    bytes = CodePageTables.encodeChar(codePage, ch);
                else if (ch <= 127)
                    bytes = new byte[]{(byte) ch};
                else if (encoder != null && encoder.canEncode(ch))
                    bytes = String.valueOf(ch).getBytes(charset);
                else
                    bytes = new byte[]{'?'};
            } catch (Exception e) {
                // A failure replaces only this character, and the loop goes on with the next one.
                bytes = new byte[]{'?'};
            }
            for (byte b : bytes)
                out.appendByte(b);
        }
        return out.toByteArray();
    }
}

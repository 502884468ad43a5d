/*
 * Builds ESC/POS byte sequences from a PrinterFont's attributes, to go ahead of the text they
 * style. Both builders start from the ESC ! bits of emphasisAndUnderline. buildTextCommand then
 * adds size, font, alignment, spacing and margins, while buildNativeTextCommand folds size into
 * ESC ! and stops after alignment. Each call returns a fresh array and keeps no state.
 */
package app.charset;

import app.printer.net.PrinterCommands;
import app.util.ByteBuilder;
import it.custom.printer.api.android.PrinterFont;

/**
 * The ESC/POS commands that set a PrinterFont's attributes before its text.
 */
public class TextCommandBuilder {

    public static final int ESC_BANG_EMPHASIZED = 0x08;
    public static final int ESC_BANG_DOUBLE_HEIGHT = 0x10;
    public static final int ESC_BANG_DOUBLE_WIDTH = 0x20;
    public static final int ESC_BANG_UNDERLINE = 0x80;

    /**
     * Emphasis and underline (ESC !), character size (GS !), font (ESC M: font B for
     * FONT_TYPE_B, font A otherwise), justification (ESC a), line spacing (ESC 3), trim as the left
     * margin (GS L) and max, when not -1, as the print width (GS W), both in dots. Italic has no
     * command here.
     */
    public static byte[] buildTextCommand(PrinterFont font, int trim, int max) {
        ByteBuilder cmd = new ByteBuilder();
        cmd.append(PrinterCommands.CMD_ESC_BANG);
        cmd.appendByte(emphasisAndUnderline(font));
        cmd.append(PrinterCommands.CMD_GS_BANG);
        // GS ! takes the width in the high nibble and the height in the low one, so each must be
        // 0..15: width 1 and height 2 give 0x12, and a width of 16 or more loses bits when
        // appendByte keeps only 8.
        cmd.appendByte((font.getCharWidth() << 4) | font.getCharHeight());
        if (font.getCharFontType() == PrinterFont.FONT_TYPE_B)
            cmd.append(PrinterCommands.CMD_ESC_FONT_B);
        else
            cmd.append(PrinterCommands.CMD_ESC_FONT_A);
        cmd.append(PrinterCommands.CMD_ESC_ALIGN);
        cmd.appendByte(font.getJustification());
        cmd.append(PrinterCommands.CMD_ESC_LINE_SPACING);
        cmd.appendByte(font.getLineSpacing());
        cmd.append(PrinterCommands.CMD_GS_LEFT_MARGIN);
        // GS L and GS W take a 16-bit value, low byte first: trim 300 goes out as 0x2C, 0x01, and
        // values above 65535 lose their high bits.
        cmd.appendByte(trim & 0xFF);
        cmd.appendByte((trim >> 8) & 0xFF);
        if (max != -1) {
            cmd.append(PrinterCommands.CMD_GS_PRINT_WIDTH);
            cmd.appendByte(max & 0xFF);
            cmd.appendByte((max >> 8) & 0xFF);
        }
        return cmd.toByteArray();
    }

    /**
     * The reduced form for printers with one print mode command: ESC ! carries emphasis,
     * underline and double width or height for any enlarged size, then ESC a the justification.
     */
    public static byte[] buildNativeTextCommand(PrinterFont font, int trim, int max) {
        ByteBuilder cmd = new ByteBuilder();
        int mode = emphasisAndUnderline(font);
        // Any enlargement above 0 only sets the double bit: emphasis with width 3 and height 0
        // gives 0x08 | 0x20 = 0x28, the same byte as width 1.
        if (font.getCharHeight() > 0) mode |= ESC_BANG_DOUBLE_HEIGHT;
        if (font.getCharWidth() > 0) mode |= ESC_BANG_DOUBLE_WIDTH;
        cmd.append(PrinterCommands.CMD_ESC_BANG);
        cmd.appendByte(mode);
        cmd.append(PrinterCommands.CMD_ESC_ALIGN);
        cmd.appendByte(font.getJustification());
        return cmd.toByteArray();
    }

    /**
     * The ESC ! bits for emphasis and underline.
     */
    public static int emphasisAndUnderline(PrinterFont font) {
        int mode = 0;
        if (font.getEmphasized()) mode |= ESC_BANG_EMPHASIZED;
        if (font.getUnderline()) mode |= ESC_BANG_UNDERLINE;
        return mode;
    }
}

/*
 * Holds one native font size as three public, mutable fields, filled by position from a nine-value
 * model table row: arguments one, two and eight, so a row in another order gives other fields.
 */
package app.charset;

/**
 * One native font size of a model: the character cell in dots and the font type code it answers
 * to (PrinterFont.getCharFontType()).
 */
public class CharFontSize {

    public int width;
    public int height;
    public int code;

    /**
     * The values in the order of the model tables: width and height in dots first, the font type
     * code eighth; the other values describe the font's layout and are not read here.
     */
    public CharFontSize(int width, int height, int value3, int value4, int value5, int value6,
                        int value7, int code, int value9) {
        this.width = width;
        this.height = height;
        this.code = code;
    }
}

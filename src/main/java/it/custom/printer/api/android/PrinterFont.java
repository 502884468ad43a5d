/*
 * Holds the text-formatting settings for printing: width and height multipliers, justification,
 * font type, code page, line spacing and three style flags. Each numeric setter checks its
 * argument against the constants below and throws CustomException with ERR_WRONGPARAMETERVALUE on
 * a bad value, leaving the old value in place. The fields are public, so code that assigns them
 * directly skips these checks. The class is Serializable, so a configured instance can be stored
 * or passed between components.
 */
package it.custom.printer.api.android;

import java.io.Serializable;

import app.charset.CodePageTables;

public class PrinterFont implements Serializable {

    /**
     * Fixing the UID keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    public static final long serialVersionUID = 1L;

    //Character size
    static public final int FONT_SIZE_X1 = 0;
    /**
     * The sizes form the contiguous range 0..7, which setCharWidth and setCharHeight check using
     * only the X1 and X8 bounds; a new size must stay inside those bounds or the checks must
     * change.
     */
    static public final int FONT_SIZE_X2 = 1;
    static public final int FONT_SIZE_X3 = 2;
    static public final int FONT_SIZE_X4 = 3;
    static public final int FONT_SIZE_X5 = 4;
    static public final int FONT_SIZE_X6 = 5;
    static public final int FONT_SIZE_X7 = 6;
    static public final int FONT_SIZE_X8 = 7;

    //Justification
    static public final int FONT_JUSTIFICATION_LEFT = 0;
    static public final int FONT_JUSTIFICATION_CENTER = 1;
    static public final int FONT_JUSTIFICATION_RIGHT = 2;

    //CharacterFont
    static public final int FONT_TYPE_A = 0;
    static public final int FONT_TYPE_B = 1;
	
	
    /**
     * Font types are not contiguous (0, 1, then 5..8), so setCharFontType tests each value by
     * equality; for example 2, 3 and 4 are rejected.
     */
    static public final int FONT_TYPE_1 = 5;
    static public final int FONT_TYPE_2 = 6;
    static public final int FONT_TYPE_3 = 7;
    static public final int FONT_TYPE_4 = 8;


    //LineSpacing	(from 0 to 255)
    static public final int LINESPACING_DEFAULT = 64;

    //Default internationalCharSet
    static public final int FONT_CS_DEFAULT = 0;


    // Vars
    public int charWidth = 0;
    public int charHeight = 0;
    public int justification = 0;
    /**
     * The default 5 is FONT_TYPE_1; a new instance has width and height X1, left justification and
     * no style flags.
     */
    public int charFontType = 5;
    public int internationalCharSet = FONT_CS_DEFAULT;
    public int lineSpacing = LINESPACING_DEFAULT;
    public boolean italic = false;
    public boolean emphasized = false;
    public boolean underline = false;

    public PrinterFont() {
    }

    public int getCharWidth() {
        return charWidth;
    }

    /**
     * For example, 3 (FONT_SIZE_X4) is stored, while 8 or -1 throws and charWidth keeps its
     * previous value.
     */
    public void setCharWidth(int _charWidth) throws CustomException {
        if (_charWidth >= FONT_SIZE_X1 && _charWidth <= FONT_SIZE_X8) {
            charWidth = _charWidth;
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    public int getCharHeight() {
        return charHeight;
    }

    public void setCharHeight(int _charHeight) throws CustomException {
        if (_charHeight >= FONT_SIZE_X1 && _charHeight <= FONT_SIZE_X8) {
            charHeight = _charHeight;
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    public boolean getEmphasized() {
        return emphasized;
    }

    public void setEmphasized(boolean _isEmphasized) {
        emphasized = _isEmphasized;
    }

    public boolean getItalic() {
        return italic;
    }

    public void setItalic(boolean _italic) {
        italic = _italic;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setUnderline(boolean _underline) throws CustomException {
        underline = _underline;
    }

    public int getJustification() {
        return justification;
    }

    /**
     * Accepts only 0..2 (left, center, right).
     */
    public void setJustification(int _just) throws CustomException {
        if (_just >= FONT_JUSTIFICATION_LEFT && _just <= FONT_JUSTIFICATION_RIGHT) {
            justification = _just;
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    public void setCharFontType(int _font) throws CustomException {
        if (_font == FONT_TYPE_A || _font == FONT_TYPE_B || _font == FONT_TYPE_1
                || _font == FONT_TYPE_2 || _font == FONT_TYPE_3 || _font == FONT_TYPE_4) {
            charFontType = _font;
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    public int getCharFontType() {
        return charFontType;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Accepts 0..255 inclusive; for example, 256 throws and the default of 64 stays.
     */
    public void setLineSpacing(int _lineSpacing) throws CustomException {
        if (_lineSpacing >= 0 && _lineSpacing <= 255) {
            lineSpacing = _lineSpacing;
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    /**
     * Negative values are rejected. Zero (FONT_CS_DEFAULT) is accepted without a lookup. Any
     * positive value is accepted only when CodePageTables.findEntryIndex finds it among the
     * entries, meaning it returns something other than -1.
     */
    public void setInternationalCharSet(int _interCharSet) throws CustomException {
        if (_interCharSet >= 0) {
            if (_interCharSet == 0 || CodePageTables.findEntryIndex(CodePageTables.getEntries(), _interCharSet) != -1) {
                internationalCharSet = _interCharSet;
            } else {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    public int getInternationalCharSet() {
        // Both branches return the field unchanged, so -1 and every other value pass through as
        // stored.
        if (internationalCharSet == -1) {
            return -1;
        } else {
            return internationalCharSet;
        }
    }

}

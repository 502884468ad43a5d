/*
 * Maps a barcode type to a ZXing format and has ZXing build the module matrix for the data as
 * UTF-8. It then scales that matrix, one pixel at a time, into an ARGB bitmap.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import it.custom.printer.api.android.CustomPrinter;

import java.util.Collections;

/**
 * Draws 2D barcodes (QR code, PDF417, Data Matrix, Aztec) as bitmaps to be printed as images.
 */
public class Barcode2DEncoder {

    /**
     * The symbol of data as black modules on white, each module width dots square; null for an
     * unknown type or data the symbology refuses.
     */
    public Bitmap encode(String data, int type, int width) {
        BarcodeFormat format;
        switch (type) {
            case CustomPrinter.BARCODE_TYPE_QRCODE:
                format = BarcodeFormat.QR_CODE;
                break;
            case CustomPrinter.BARCODE_TYPE_PDF417:
                format = BarcodeFormat.PDF_417;
                break;
            case CustomPrinter.BARCODE_TYPE_DATAMATRIX:
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case CustomPrinter.BARCODE_TYPE_AZTEC:
                format = BarcodeFormat.AZTEC;
                break;
            default:
                return null;
        }
        // A module size under 1 would give a zero-sized bitmap, which createBitmap rejects.
        if (width < 1)
            return null;
        BitMatrix matrix;
        try {
            // A requested size of 0 by 0 returns the matrix at its natural size, one cell per
            // module. Any writer failure, such as data too long for the symbology, yields null.
            matrix = new MultiFormatWriter().encode(data, format, 0, 0,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
        // A 25 by 25 matrix with width 4 gives a 100 by 100 bitmap, 10000 pixels in one int array.
        int w = matrix.getWidth() * width;
        int h = matrix.getHeight() * width;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Integer division maps each pixel back to its cell: with width 4, pixels 0 to 3 read
            // cell 0.
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = matrix.get(x / width, y / width) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}

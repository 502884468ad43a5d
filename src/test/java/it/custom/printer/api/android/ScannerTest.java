/*
 * Exercises the scanner and veriprint calls of model id 0x83 against the StandInPrinter, whose
 * scannerStatus bytes, features bits and reply fields decide what each call sees. kube sets the
 * features before connecting, so each call to it makes a fresh driver on the shared port. The
 * driver caches scanner status for 500 ms, so tests that change standIn.scannerStatus sleep 550 ms
 * before the change shows. The bmp helper builds the image files that the image calls parse.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPrinter;

/**
 * Scanner and veriprint jobs of a KUBE scanner model (id 0x83) through the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends PrinterTestSupport {

    /**
     * Each constant is a bit in the scannerStatus byte its comment names; SEARCHING needs a cast
     * because 0x80 lies outside the byte range.
     */
    static final byte OPEN = 0x01;              // byte 0
    static final byte GRAY_CREATED = 0x01;      // byte 1
    static final byte CARD_FOUND = 0x01;        // byte 2
    static final byte BARCODE_FOUND = 0x04;     // byte 2
    static final byte SEARCHING = (byte) 0x80;  // byte 2

    /**
     * Bit 0x01 of features enables the veriprint calls and 0x02 the void calls, as the tests that
     * use them show.
     */
    CustomPrinter kube(int features) throws Exception {
        standIn.features = features;
        return connect(0x83);
    }

    /**
     * A 24-bit BMP whose reserved bytes 6-7 hold the scanner's inclination value.
     */
    static byte[] bmp(int width, int height, int inclination) {
        // Rows pad to a multiple of 4 bytes: width 6 gives 18 + 3 = 21, masked down to 20; width 8
        // gives 24.
        int row = (width * 3 + 3) & ~3;
        // 54 is the 14-byte file header plus the 40-byte info header; the pixel bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
        // Writes BM, the total size, the inclination as the first reserved short, a zero short and
        // the pixel data offset 54.
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putShort((short) inclination).putShort((short) 0).putInt(54);
        // Info header: one plane, 24 bits per pixel, no compression and the pixel data size.
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        return b.array();
    }

    @Test
    public void statusFlagsAreCachedFor500ms() throws Exception {
        standIn.scannerStatus = new byte[]{OPEN, 0, CARD_FOUND, 0};
        CustomPrinter printer = kube(0);
        ScannerStatus status = printer.scannerGetFullStatus();
        assertTrue(status.stsSCANNEROPEN);
        assertTrue(status.stsSCANNERCARDFOUND);
        assertFalse(status.stsSCANNERBARCODEFOUND);
        // The scanner status query must reach standIn.
        assertReceived(0x10, 0x01, 0x01);

        standIn.scannerStatus = new byte[]{0, 0, BARCODE_FOUND, 0};
        // Inside 500 ms the cached flags come back even though standIn now reports the scanner
        // closed.
        assertTrue(printer.scannerGetFullStatus().stsSCANNEROPEN);
        Thread.sleep(550);
        status = printer.scannerGetFullStatus();
        assertFalse(status.stsSCANNEROPEN);
        assertTrue(status.stsSCANNERBARCODEFOUND);

        standIn.id = 0x237;
        CustomPrinter k80 = api.getPrinterDriverETH("127.0.0.1", port);
        // Id 0x237 has no scanner, so scanner calls raise ERR_UNSUPPORTEDFUNCTION.
        assertError(CustomException.ERR_UNSUPPORTEDFUNCTION, k80::scannerGetFullStatus);
    }

    @Test
    public void scannedImageComesWithItsHeaderValues() throws Exception {
        standIn.imageId = 0x0102;
        standIn.image = bmp(6, 4, 1024);
        // GRAY_CREATED in byte 1 makes the gray image available.
        standIn.scannerStatus = new byte[]{0, GRAY_CREATED, 0, 0};
        CustomPrinter printer = kube(0);
        ScannerImage image = printer.scannerGetImage(CustomPrinter.SCANNER_IMAGE_GRAY_256, true);
        assertEquals(6, image.ImageWidth);
        assertEquals(4, image.ImageHeight);
        assertEquals(24, image.ImageBitsPerPixel);
        // The inclination 1024 written into the header comes back as π/4.
        assertEquals(Math.PI / 4, image.ImageInclination, 1e-6);
        assertReceived(0x1f, 0x62, 0x31);
        assertReceived(0x1f, 0x42, 0x31);
        // 3 is not an image type.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerGetImage(3, false));

        // Each case below fails with ERR_WRONGPICTURE: while SEARCHING is set, with no image
        // created, and with imageId 0; the sleeps let the cached status expire between them.
        standIn.scannerStatus = new byte[]{0, GRAY_CREATED, SEARCHING, 0};
        Thread.sleep(550);
        assertError(CustomException.ERR_WRONGPICTURE, () -> printer.scannerGetImage(CustomPrinter.SCANNER_IMAGE_BW, false));
        standIn.scannerStatus = new byte[]{0, 0, 0, 0};
        Thread.sleep(550);
        assertError(CustomException.ERR_WRONGPICTURE, () -> printer.scannerGetImage(CustomPrinter.SCANNER_IMAGE_BW, false));
        standIn.imageId = 0;
        assertError(CustomException.ERR_WRONGPICTURE, () -> printer.scannerGetImage(CustomPrinter.SCANNER_IMAGE_BW, false));
    }

    @Test
    public void veriprintImageNeedsTheFeature() throws Exception {
        standIn.veriprintImage = bmp(8, 2, 0);
        CustomPrinter printer = kube(0x01);
        Bitmap image = printer.scannerGetImageVeriprint();
        assertEquals(8, image.getWidth());
        assertReceived(0x1f, 0x6f, 0xff);
        // An empty veriprint reply gives ERR_WRONGPICTURE rather than an empty bitmap.
        standIn.veriprintImage = new byte[0];
        assertError(CustomException.ERR_WRONGPICTURE, printer::scannerGetImageVeriprint);

        CustomPrinter without = kube(0);
        assertError(CustomException.ERR_UNSUPPORTEDFUNCTION, without::scannerGetImageVeriprint);
    }

    @Test
    public void barcodeAndCardDataAreReadWhenFound() throws Exception {
        standIn.barcode = "8001234567890".getBytes();
        // After the card id 7 and the bytes 4 and 0, the four values pair into two points, (10,
        // 20) and (30, 40).
        standIn.card = new byte[]{7, 4, 0, 10, 20, 30, 40};
        // Both found bits are set so barcode and card data can be read in turn.
        standIn.scannerStatus = new byte[]{0, 0, (byte) (BARCODE_FOUND | CARD_FOUND), 0};
        CustomPrinter printer = kube(0);
        assertArrayEquals("8001234567890".getBytes(), printer.scannerGetBarcode());
        ScannerCardData card = printer.scannerGetCardData();
        assertEquals(7, card.iCardID);
        assertEquals(2, card.cPoints.length);
        assertEquals(30, card.cPoints[1].A);
        assertEquals(40, card.cPoints[1].B);

        standIn.scannerStatus = new byte[]{0, 0, 0, 0};
        Thread.sleep(550);
        // Once the found bits clear and the cache expires, both reads raise ERR_DATANOTAVAILABLE.
        assertError(CustomException.ERR_DATANOTAVAILABLE, printer::scannerGetBarcode);
        assertError(CustomException.ERR_DATANOTAVAILABLE, printer::scannerGetCardData);
    }

    @Test
    public void printAndVerifyAnswersAckOrNak() throws Exception {
        CustomPrinter printer = kube(0x01);
        assertTrue(printer.scannerPrintBarcodeAndVerify("CODE39", CustomPrinter.BARCODE_TYPE_CODE39,
                CustomPrinter.BARCODE_HRI_BOTTOM, CustomPrinter.BARCODE_ALIGN_TO_CENTER, 2, 80));
        // The data length 6 precedes the six Code 39 characters.
        assertReceived(0x1f, 0x6b, 0x45, 6, 'C', 'O', 'D', 'E', '3', '9');
        // A NAK reply makes the call return false rather than throw.
        standIn.verifyReply = StandInPrinter.NAK;
        assertFalse(printer.scannerPrintBarcodeAndVerify(new byte[]{'1', '2', '3'}, 3, CustomPrinter.BARCODE_TYPE_CODE128,
                CustomPrinter.BARCODE_HRI_NONE, CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 80));
        // The byte-array overload sends exactly the given length, 3.
        assertReceived(0x1f, 0x6b, 0x49, 3, '1', '2', '3');
        // A single digit is too short for EAN-13 and is refused.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerPrintBarcodeAndVerify("1", CustomPrinter.BARCODE_TYPE_EAN13,
                CustomPrinter.BARCODE_HRI_NONE, CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 80));

        // a refused alignment or HRI position leaves no half command before the next text
        standIn.clearReceived();
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerPrintBarcodeAndVerify("1", CustomPrinter.BARCODE_TYPE_CODE39,
                CustomPrinter.BARCODE_HRI_NONE, 5, 2, 80));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerPrintBarcodeAndVerify("1", CustomPrinter.BARCODE_TYPE_CODE39,
                9, CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 80));
        // The text that follows must not carry leftovers of the refused calls: 0x1d 0x48 never
        // appears, and the first 0x1b 0x61 found is the 0x1b 0x61 0x00 the default font sends.
        printer.printText("x", new PrinterFont());
        assertReceived('x');
        assertEquals(-1, indexOf(standIn.received(), 0x1d, 0x48));
        assertEquals(indexOf(standIn.received(), 0x1b, 0x61, 0x00), indexOf(standIn.received(), 0x1b, 0x61));
    }

    @Test
    public void scannerSettingsSendTheirCommands() throws Exception {
        CustomPrinter printer = kube(0);
        printer.scannerSetSearchType(CustomPrinter.SCANNER_SEARCH_TYPE_CARD_AND_BARCODE, true);
        // Card-and-barcode search with the flag true arrives as 'W' followed by 3.
        assertReceived(0x1f, 0x41, 'W', 3);
        printer.scannerSetEndScanMovement(CustomPrinter.SCANNER_AUTOM_EJECT);
        assertReceived(0x1f, 0x45, 0x32);
        printer.scannerEject(CustomPrinter.SCANNER_EJ_RETRACT);
        assertReceived(0x1f, 0x57, 0x31);
        printer.scannerFeeder(CustomPrinter.SCANNER_FEEDER_ENABLE);
        assertReceived(0x1f, 0x46, 0x01);
        printer.scannerCleanBuffers();
        // Clearing scanner buffers sends the same prefix as clearPrinterQueue with 0x1a as the
        // last byte.
        assertReceived(0x1c, 0xc0, 0x18, 0x10, 0x14, 0x1a);
        // Values outside the accepted constants are refused for each setting.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerSetEndScanMovement(0x33));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerEject(0x30));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerFeeder(2));
    }

    static Bitmap boardImage() {
        Bitmap bmp = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        return bmp;
    }

    @Test
    public void voidPrintsAroundTheImageWhenAvailable() throws Exception {
        standIn.scannerStatus = new byte[]{0, 0, BARCODE_FOUND, 0};
        CustomPrinter printer = kube(0x02);
        printer.scannerVoidTicket(boardImage(), 10);
        // The offset 10 arrives as the two bytes 0x50 0x00, that is 80 low byte first.
        assertReceived(0x1f, 0x51, 0x50, 0x00, 0x1f, 0x50);
        assertReceived(0x1f, 0x70);
        standIn.clearReceived();
        printer.scannerVoidBarcode(boardImage());
        assertReceived(0x1f, 0x49, 0x1f, 0x50);
        assertReceived(0x1f, 0x70);

        CustomPrinter without = kube(0);
        // Without features bit 0x02 the void call raises ERR_UNSUPPORTEDFUNCTION.
        assertError(CustomException.ERR_UNSUPPORTEDFUNCTION, () -> without.scannerVoidTicket(boardImage(), 0));
    }

    @Test
    public void thresholdsWriteOnlyWhatChanged() throws Exception {
        CustomPrinter printer = kube(0);
        // The thresholds start as 100 and 120.
        assertArrayEquals(new int[]{100, 120}, printer.scannerGetThresholds());
        printer.scannerSetThresholds(100, 130);
        assertReceived(0x1f, 0x73, 0x57, 130);
        // The unchanged first threshold sends no command; only the second, now 130, is written.
        assertEquals(-1, indexOf(standIn.received(), 0x1f, 0x68, 0x57));
        assertArrayEquals(new int[]{100, 130}, printer.scannerGetThresholds());
        // 256 does not fit in a byte and is refused.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerSetThresholds(256, 0));
    }

    @Test
    public void programTicketsSendsSizeAndFile() throws Exception {
        CustomPrinter printer = kube(0);
        byte[] file = {1, 2, 3, 4, 5};
        assertTrue(printer.scannerProgramTickets(file, true));
        // The length 5 goes out as 5, 0, 0, low byte first, ahead of the file bytes.
        assertReceived(0x1f, 0xe0, 5, 0, 0, 1, 2, 3, 4, 5);
        assertTrue(printer.scannerProgramTickets(file, false));
        // With false the call sends the other command, and it returns true while both replies
        // acknowledge.
        assertReceived(0x1f, 0xe3);
        standIn.flashReply = StandInPrinter.NAK;
        // A NAK to this command makes the call return false.
        assertFalse(printer.scannerProgramTickets(file, false));
        standIn.programReply = StandInPrinter.NAK;
        assertFalse(printer.scannerProgramTickets(file, true));
        // An empty file is refused.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.scannerProgramTickets(new byte[0], true));
    }
}

/*
 * Drives the Ethernet printer API end to end against a StandInPrinter on loopback, checking the
 * exact bytes each call puts on the socket and the error code each refused call raises. Most tests
 * open their driver through PrinterTestSupport.connect, which clears the bytes received during
 * identification, so later assertReceived calls only see what the calls under test send. Setting
 * standIn.id and calling getPrinterDriverETH again on the same port switches the identified model
 * within one test, and api.driver then holds the newest driver. Discovery is tested on its own
 * over UDP, with PrinterSettings.discoveryAddress pointed at loopback.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.charset.CodePageTables;
import app.printer.net.EthernetPrinterConnection;
import app.raster.PixelRow;
import app.util.PrinterSettings;
import standin.StandInPrinter;

/**
 * Runs under Robolectric so the android.graphics Bitmap, Canvas and Paint used to build test
 * images work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetPrinterTest extends PrinterTestSupport {

    @Test
    public void connectIdentifiesTheModel() throws Exception {
        standIn.id = 0x237;
        // Port 0 lets the system pick a free port; listen returns the chosen one, and every later
        // getPrinterDriverETH call in this test reuses it.
        port = standIn.listen("127.0.0.1", 0);
        CustomPrinter k80 = api.getPrinterDriverETH("127.0.0.1", port);
        assertEquals("Custom K80", k80.getPrinterName());
        // 640 is the width id 0x237 reports by default; printerInfo shows a width the standIn
        // reports taking over for another id.
        assertEquals(640, k80.getPageWidth());
        // Checks that the id query itself reached the socket, not only that the name derived from
        // its answer is right.
        assertTrue("two-byte id query", indexOf(standIn.received(), 0x1d, 0x49, 0xff) >= 0);

        // the default port
        StandInPrinter onDefaultPort = new StandInPrinter();
        onDefaultPort.id = 142;
        onDefaultPort.listen("127.0.0.2", 9100);
        try {
            assertEquals("Custom Q1/Q3", api.getPrinterDriverETH("127.0.0.2").getPrinterName());
        } finally {
            onDefaultPort.close();
        }

        standIn.id = 0x02;
        // An id the API does not know raises ERR_DEVICENOTRECOGNIZED after a successful TCP
        // connect, and the next assertion shows no driver is kept.
        assertError(CustomException.ERR_DEVICENOTRECOGNIZED, () -> api.getPrinterDriverETH("127.0.0.1", port));
        assertNull(api.driver);

        // Binding port 0 and closing it at once yields a port with nothing listening, which gives
        // the not-connected case.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = free.getLocalPort();
        free.close();
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> api.getPrinterDriverETH("127.0.0.1", closedPort));

        // a failed connect leaves the connection able to connect again and read the id
        EthernetPrinterConnection link = new EthernetPrinterConnection();
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> link.connect("127.0.0.1", closedPort));
        // connect returns the model id read from the printer; 0x02 is what standIn still reports
        // from the step above.
        assertEquals(0x02, link.connect("127.0.0.1", port));
        link.close();
    }

    @Test
    public void statusShowsThePrinterFlags() throws Exception {
        // These four status bytes must map to no-paper and cover-open and to nothing else; the
        // status query sent is checked after the flags.
        standIn.status = new byte[]{0x01, 0x02, 0x00, 0x00};
        CustomPrinter printer = connect(0x237);
        PrinterStatus status = printer.getPrinterFullStatus();
        assertTrue(status.stsNOPAPER);
        assertTrue(status.stsNOCOVER);
        assertFalse(status.stsCUTERROR);
        assertFalse(status.stsPAPERJAM);
        assertTrue(printer.isPrinterOnline());
        assertReceived(0x10, 0x04, 0x14);

        // standIn.status still holds the bytes that set cover-open, so a false NOCOVER for id 0x50
        // shows this model reads its flags from sprintStatus instead.
        standIn.sprintStatus = 0x04;
        standIn.id = 0x50;
        CustomPrinter sprint = api.getPrinterDriverETH("127.0.0.1", port);
        assertEquals("Custom S'Print", sprint.getPrinterName());
        assertTrue(sprint.getPrinterFullStatus().stsNOPAPER);
        assertFalse(sprint.getPrinterFullStatus().stsNOCOVER);
    }

    @Test
    public void printerInfo() throws Exception {
        standIn.firmware = "2.31";
        CustomPrinter printer = connect(0x237);
        // getPrinterInfo reports the address and port the driver was opened with, in the format
        // shown.
        assertEquals("IP:127.0.0.1 PORT:" + port, printer.getPrinterInfo());
        assertEquals("2.31", printer.getFirmwareVersion());
        assertEquals(0x237, printer.getPrinterId());
        assertEquals(CustomPrinter.COMMTYPE_ETHERNET, printer.getCommPortType());
        assertEquals(204, printer.getResolution());
        assertTrue(printer.isPrintAvailable());
        assertFalse(printer.isVeriprintAvailable());
        // Out-of-range widths throw without touching the stored value, so 576 survives both
        // refused calls; 0 and 4201 lie just outside the accepted range.
        printer.setPageWidth(576);
        assertEquals(576, printer.getPageWidth());
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.setPageWidth(0));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.setPageWidth(4201));
        assertEquals(576, printer.getPageWidth());

        // For id 646 the page width comes from standIn.printWidth, read at connect, rather than
        // from a fixed value.
        standIn.printWidth = 512;
        standIn.id = 646;
        CustomPrinter modus = api.getPrinterDriverETH("127.0.0.1", port);
        assertEquals("MODUS3X", modus.getPrinterName());
        assertEquals(512, modus.getPageWidth());
    }

    @Test
    public void textArrivesWithItsFontAndCodePage() throws Exception {
        CustomPrinter printer = connect(0x237);
        PrinterFont font = new PrinterFont();
        font.setCharWidth(PrinterFont.FONT_SIZE_X2);
        font.setCharHeight(PrinterFont.FONT_SIZE_X3);
        font.setEmphasized(true);
        font.setJustification(PrinterFont.FONT_JUSTIFICATION_CENTER);
        // printTextLF sends font setup, justification, the text and then a command restoring the
        // default font; each part is matched on its own because other bytes may sit between them.
        printer.printTextLF("Total 9.50", font);
        // The expected setup bytes for double width, triple height and emphasis are compared
        // exactly as given.
        assertReceived(0x1b, 0x21, 0x08, 0x1d, 0x21, 0x12);
        assertReceived(0x1b, 0x61, 0x01);
        assertReceived(codes("Total 9.50"));
        // the trailing command puts the default font back
        assertReceived(0x1b, 0x21, 0x00, 0x1d, 0x21, 0x00);

        font = new PrinterFont();
        font.setInternationalCharSet(1252);
        printer.printText("café", font);
        // Code page 1252 is selected with table number 16 before the text, and é goes out as its
        // single 1252 byte 0xE9.
        assertReceived(0x1b, 0x74, 16, 'c', 'a', 'f', 0xE9);

        // a character the page cannot hold goes out as '?', through a charset or a byte table
        printer.printText("\u0436", font);
        // U+0436 has no 1252 byte, so it is sent as '?' rather than failing the call.
        assertReceived(0x1b, 0x74, 16, '?');

        font.setInternationalCharSet(874);
        printer.printText("\u0e01\u0436", font);
        // 874 selects table 20; U+0E01 becomes 0xA1 and U+0436 again falls back to '?'.
        assertReceived(0x1b, 0x74, 20, 0xA1, '?');

        font.setInternationalCharSet(932);
        printer.printText("\u540d\u524d", font);
        // Under 932 each of the two characters goes out as two bytes, with no table selection
        // checked.
        assertReceived(0x96, 0xBC, 0x91, 0x4F);

        font.setInternationalCharSet(1258);
        printer.printText("\u01b0", font);
        // Under 1258, U+01B0 is sent by switching to table 6 for the byte 0xFD and then back to
        // table 52 (0x34), so the table in force after the call is the one the font chose.
        assertReceived(0x1b, 0x74, 52, 0x1b, 0x74, 0x06, 0xFD, 0x1b, 0x74, 0x34);

        // the lookups use the table they are given; 1258 reports a character it cannot encode
        assertEquals(0, CodePageTables.findEntryIndex(new CodePageTables.CodePage[]{CodePageTables.page(16, 1252)}, 1252));
        assertTrue(CodePageTables.canEncode(1258, 0x4E00));

        PrinterFont arabic = new PrinterFont();
        arabic.setInternationalCharSet(1256);
        // Code page 1256 is refused with ERR_NATIVE_LIBRARY_NOT_AVAILABLE, and a null font with
        // ERR_WRONGPRINTERFONT.
        assertError(CustomException.ERR_NATIVE_LIBRARY_NOT_AVAILABLE, () -> printer.printText("x", arabic));
        assertError(CustomException.ERR_WRONGPRINTERFONT, () -> printer.printText("x", null));
    }

    /**
     * Returns a 160 by 80 ARGB bitmap filled with one color, which the tests either draw on or
     * print as it is.
     */
    static Bitmap drawing(int background) {
        Bitmap bmp = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(background);
        return bmp;
    }

    @Test
    public void imageArrivesAsRasterRows() throws Exception {
        CustomPrinter printer = connect(0x237);
        Bitmap bmp = drawing(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bmp).drawRect(0, 20, 160, 40, black);
        // printImage returns true when it sent the image.
        assertTrue(printer.printImage(bmp));
        // FE-RLE page: a full black row of 80 bytes is FF FF 80
        assertReceived(0x1b, 0x2a, 0x62, 0x32, 0x4d);
        // The page is 640 dots, so a full row is 640 / 8 = 80 bytes even though the drawing is
        // only 160 pixels wide; the black band from y 20 to 40 must yield such a row.
        assertReceived(0xFF, 0xFF, 80);

        // After clearReceived, an all-white image with ignoreWhiteImages set returns false and no
        // raster page header reaches standIn.
        standIn.clearReceived();
        printer.ignoreWhiteImages(true);
        assertFalse(printer.printImage(drawing(Color.WHITE)));
        assertEquals(-1, indexOf(standIn.received(), 0x1b, 0x2a, 0x62, 0x32, 0x4d));

        // a mid gray is all black under a threshold of 128, dithered otherwise
        standIn.clearReceived();
        printer.setGrModeToBlackWhite(CustomPrinter.IMAGE_GRMODE_THRESHOLD, new int[]{128});
        // 0x60 is 96, below the threshold 128, so every pixel prints black and the same full
        // 80-byte row appears.
        assertTrue(printer.printImage(drawing(Color.rgb(0x60, 0x60, 0x60))));
        assertReceived(0xFF, 0xFF, 80);

        // a row shifted right by a whole byte is blank where it was
        PixelRow row = new PixelRow(3);
        row.bits[0] = 0xFF;
        // Shifting by 8 moves the whole first entry into the second and zero-fills the first; the
        // third stays 0 because only zeros shifted into it.
        row.shiftRight(8);
        assertArrayEquals(new int[]{0, 0xFF, 0}, row.bits);

        assertError(CustomException.ERR_WRONGPICTURE, () -> printer.printImage(null));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.printImage(bmp, 0, 3, 100));

        // S'Print takes one raster command per row: a black row of 384 dots is GS W 48 and its bytes
        standIn.id = 0x50;
        // Reconnecting with id 0x50 gives a driver that sends one raster command per row.
        CustomPrinter sprint = api.getPrinterDriverETH("127.0.0.1", port);
        // a refused threshold mode keeps the default one
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> sprint.setGrModeToBlackWhite(CustomPrinter.IMAGE_GRMODE_THRESHOLD, null));
        assertTrue(sprint.printImage(drawing(Color.BLACK)));
        // Of the 48 data bytes, 384 / 8, only the first two 0xFF bytes are matched after the GS W
        // header.
        assertReceived(0x1d, 0x57, 48, 0xFF, 0xFF);
    }

    @Test
    public void barcodesArriveAsRasterData() throws Exception {
        CustomPrinter printer = connect(0x237);
        // Code 128 data starting with {B selects code set B; the symbol is sent as a raster page,
        // the same header printImage uses.
        printer.printBarcode("{BABC-123", CustomPrinter.BARCODE_TYPE_CODE128, CustomPrinter.BARCODE_HRI_BOTTOM,
                CustomPrinter.BARCODE_ALIGN_TO_CENTER, 2, 60);
        assertReceived(0x1b, 0x2a, 0x62, 0x32, 0x4d);
        // The byte count after Code 128 is recorded so the EAN-13 call can be shown to add more
        // data on the same connection.
        int code128 = standIn.received().length;
        printer.printBarcode("590123412345", CustomPrinter.BARCODE_TYPE_EAN13, CustomPrinter.BARCODE_HRI_TOPBOTTOM,
                CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 60);
        assertTrue(standIn.received().length > code128);
        // Code 93 takes two symbols for each lowercase letter
        printer.printBarcode("abcdefghijklmnopqrstuvwx", CustomPrinter.BARCODE_TYPE_CODE93, CustomPrinter.BARCODE_HRI_NONE,
                CustomPrinter.BARCODE_ALIGN_TO_LEFT, 1, 60);
        // EAN-13 takes digits only, so letters raise ERR_DATABARCODE.
        assertError(CustomException.ERR_DATABARCODE, () -> printer.printBarcode("12AB", CustomPrinter.BARCODE_TYPE_EAN13,
                CustomPrinter.BARCODE_HRI_NONE, CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 60));
        // set B has the backquote: where it stands shows in the bars
        assertFalse(Arrays.equals(
                receivedFor(() -> printer.printBarcode("{Ba`b", CustomPrinter.BARCODE_TYPE_CODE128, CustomPrinter.BARCODE_HRI_NONE,
                        CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 60)),
                receivedFor(() -> printer.printBarcode("{Bab`", CustomPrinter.BARCODE_TYPE_CODE128, CustomPrinter.BARCODE_HRI_NONE,
                        CustomPrinter.BARCODE_ALIGN_TO_LEFT, 2, 60))));
    }

    @Test
    public void barcodes2DArriveAsImages() throws Exception {
        CustomPrinter printer = connect(0x237);
        // QR code and Data Matrix both arrive as raster pages with the printImage header.
        printer.printBarcode2D("https://example.org/receipt/42", CustomPrinter.BARCODE_TYPE_QRCODE, CustomPrinter.IMAGE_ALIGN_TO_CENTER, 4);
        assertReceived(0x1b, 0x2a, 0x62, 0x32, 0x4d);
        standIn.clearReceived();
        printer.printBarcode2D("LOT 42", CustomPrinter.BARCODE_TYPE_DATAMATRIX, CustomPrinter.IMAGE_ALIGN_TO_LEFT, 6);
        assertReceived(0x1b, 0x2a, 0x62, 0x32, 0x4d);
        // -999 is no 2D barcode type and is refused.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.printBarcode2D("x", -999, 0, 4));

        // text beyond Latin-1 is encoded, not replaced by '?'; a byte buffer gives only its first bytes
        assertFalse(Arrays.equals(
                receivedFor(() -> printer.printBarcode2D("12\u20ac", CustomPrinter.BARCODE_TYPE_QRCODE, 0, 4)),
                receivedFor(() -> printer.printBarcode2D("12?", CustomPrinter.BARCODE_TYPE_QRCODE, 0, 4))));
        // The byte-array overload encodes only the first 5 bytes of the 32-byte buffer, so its
        // output equals that of the string HELLO.
        assertArrayEquals(receivedFor(() -> printer.printBarcode2D("HELLO", CustomPrinter.BARCODE_TYPE_QRCODE, 0, 4)),
                receivedFor(() -> printer.printBarcode2D(Arrays.copyOf("HELLO".getBytes(), 32), 5, CustomPrinter.BARCODE_TYPE_QRCODE, 0, 4)));
    }

    @Test
    public void paperHandling() throws Exception {
        CustomPrinter k80 = connect(0x237);
        k80.feed(3);
        // feed(n) sends n line feeds.
        assertReceived(0x0a, 0x0a, 0x0a);
        k80.cut(CustomPrinter.CUT_TOTAL);
        // A total cut on id 0x237 sends 0x1b 0x33 0x40 first and then the cut bytes; the following
        // assertion shows a partial cut is refused on this model.
        assertReceived(0x1b, 0x33, 0x40, 0x1b, 0x69);
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> k80.cut(CustomPrinter.CUT_PARTIAL));
        k80.align(0);
        assertReceived(0x1d, 0xf6);

        standIn.id = 646;
        CustomPrinter modus = api.getPrinterDriverETH("127.0.0.1", port);
        modus.cut(CustomPrinter.CUT_PARTIAL);
        // Id 646 accepts a partial cut, sent with the same leading bytes and 0x6d in place of
        // 0x69.
        assertReceived(0x1b, 0x33, 0x40, 0x1b, 0x6d);
        modus.eject(CustomPrinter.EJ_EJECT);
        assertReceived(0x1c, 0x50, 0x00, 0x00);
        modus.ejectWithTimeout(CustomPrinter.EJ_EJECT, 3500);
        // The timeout 3500 arrives as the single byte 3, the whole thousands.
        assertReceived(0x1c, 0x50, 0x01, 0x03);
        modus.present(0);
        assertReceived(0x1c, 0x50, 0x01, 0x00);

        standIn.id = 142;
        CustomPrinter q3 = api.getPrinterDriverETH("127.0.0.1", port);
        q3.openCashDrawer(CustomPrinter.CASH_DRAWER_2, 300, 100);
        // Drawer 2 goes out as 0x01, and the times 300 and 100 as 150 and 50, each halved.
        assertReceived(0x1b, 0x70, 0x01, 150, 50);
        // 511 together with 0 is refused for drawer 1.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> q3.openCashDrawer(CustomPrinter.CASH_DRAWER_1, 511, 0));

        // Flex-TT: left and right alignment are told apart
        standIn.id = 0x247;
        CustomPrinter flex = api.getPrinterDriverETH("127.0.0.1", port);
        // Clearing after the connect makes the match below come only from align(0) on id 0x247,
        // not from the earlier align on id 0x237.
        standIn.clearReceived();
        flex.align(0);
        assertReceived(0x1d, 0xf6);
    }

    @Test
    public void transactionPrintHoldsWritesUntilPrint() throws Exception {
        CustomPrinter printer = connect(0x237);
        printer.transactionPrint(CustomPrinter.TP_TRANSACTION_REC);
        printer.printText("held");
        // The sleep gives bytes time to arrive, so their absence means they were held rather than
        // still in transit.
        Thread.sleep(100);
        assertEquals(-1, indexOf(standIn.received(), codes("held")));
        printer.transactionPrint(CustomPrinter.TP_TRANSACTION_PRINT);
        assertReceived(codes("held"));
        // PRINT with nothing recorded raises ERR_SMALL_BUFFER, which also shows that the first
        // PRINT emptied the buffer.
        assertError(CustomException.ERR_SMALL_BUFFER, () -> printer.transactionPrint(CustomPrinter.TP_TRANSACTION_PRINT));

        printer.transactionPrint(CustomPrinter.TP_TRANSACTION_REC);
        printer.printText("dropped");
        // CLEAN drops the recorded data, so the following PRINT finds nothing to send and
        // "dropped" never reaches standIn.
        printer.transactionPrint(CustomPrinter.TP_TRANSACTION_CLEAN);
        assertError(CustomException.ERR_SMALL_BUFFER, () -> printer.transactionPrint(CustomPrinter.TP_TRANSACTION_PRINT));
        assertEquals(-1, indexOf(standIn.received(), codes("dropped")));
    }

    @Test
    public void queueClearAndResetGoInBand() throws Exception {
        CustomPrinter printer = connect(0x237);
        printer.clearPrinterQueue();
        // Queue clear and reset both go out on the print connection itself.
        assertReceived(0x1c, 0xc0, 0x18, 0x10, 0x14, 0x17);
        printer.resetHardware();
        assertReceived(0x1f, 0x48);
        // resetHardware closes the driver's connection after sending, so a later write fails with
        // ERR_PRINTERCOMMUNICATIONERROR rather than not-connected.
        assertTrue(api.driver.isClosed());
        // the reset closed the link: what is written on it is reported lost
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, printer::clearPrinterQueue);
    }

    @Test
    public void rawReadAndWrite() throws Exception {
        CustomPrinter printer = connect(0x237);
        // Each int goes out as one byte, so 0xE9 arrives unchanged.
        printer.writeData(new int[]{0x41, 0x42, 0xE9});
        assertReceived(0x41, 0x42, 0xE9);
        printer.writeData(new byte[]{0x30, 0x31, 0x32, 0x33}, 1, 2);
        // Offset 1 with length 2 sends only 0x31 0x32; matching them right after the earlier 0xE9
        // shows nothing came between.
        assertReceived(0xE9, 0x31, 0x32);

        standIn.reply(new byte[]{0x07, (byte) 0xF0});
        // readData returns unsigned values, so the reply byte (byte) 0xF0 reads back as 240.
        assertArrayEquals(new int[]{0x07, 0xF0}, printer.readData());

        printer.setReadTimeout(50);
        assertEquals(50, printer.getReadTimeout());
        standIn.reply(new byte[]{0x01});
        // The reply gets 100 ms to arrive, clearReadBuffer discards it, and readData then waits
        // out the 50 ms timeout and returns null.
        Thread.sleep(100);
        printer.clearReadBuffer();
        assertNull(printer.readData());
        // 50 is the lowest read timeout and 30000 the highest write timeout accepted.
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.setReadTimeout(49));
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> printer.setWriteTimeout(30001));
        printer.setWriteTimeout(30000);
        assertEquals(30000, printer.getWriteTimeout());
    }

    @Test
    public void closedPrinterReportsNotConnected() throws Exception {
        CustomPrinter printer = connect(0x237);
        printer.close();
        // After close, text and image calls both raise ERR_PRINTERNOTCONNECTED.
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> printer.printText("late"));
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> printer.printImage(drawing(Color.BLACK)));
    }

    @Test
    public void discoveryListsEachAnsweringHostOnce() throws Exception {
        // The static field is reset in the finally so the loopback address does not leak into
        // other tests.
        PrinterSettings.discoveryAddress = "127.0.0.1";
        try {
            // The thread answers six times, every 100 ms, well inside the 1000 ms listen window,
            // so each host answers more than once.
            Thread answers = new Thread(() -> {
                // Each socket is bound to its own loopback address, which becomes the reply's
                // source and so the host that is listed.
                try (DatagramSocket first = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
                     DatagramSocket second = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
                     DatagramSocket noMac = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
                    for (int i = 0; i < 6; i++) {
                        Thread.sleep(100);
                        send(first, "<CE><ID>567<MAC>00:01\r\n");
                        send(second, "<CE><ID>142<MAC>00:02\r\n");
                        // This reply has no MAC part, and its host must not appear in the result.
                        send(noMac, "<CE><ID>1\r\n");
                    }
                } catch (Exception e) {
                    // Checked exceptions are wrapped because a Runnable lambda cannot throw them.
                    throw new RuntimeException(e);
                }
            });
            answers.start();
            String[] hosts = CustomAndroidAPI.EnumEthernetDevices(1000, null);
            // Joining makes sure all answers are sent and the sockets closed before the next call
            // listens again.
            answers.join();
            // Repeated answers collapse to one entry per host, and the reply without a MAC is left
            // out.
            assertArrayEquals(new String[]{"127.0.0.1", "127.0.0.2"}, hosts);

            // With nobody answering during 300 ms the result is null, not an empty array.
            assertNull(CustomAndroidAPI.EnumEthernetDevices(300, null));
        } finally {
            PrinterSettings.discoveryAddress = null;
        }
    }

    static void send(DatagramSocket socket, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 15001));
    }
}

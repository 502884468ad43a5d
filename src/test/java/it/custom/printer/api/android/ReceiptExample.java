package it.custom.printer.api.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with a network printer: connect, read what it is, print a receipt, cut, close.
 * Run it against a printer given as -Dprinter=host:port (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        // The value must be host:port; the second part goes through Integer.parseInt.
        String[] target = System.getProperty("printer", "127.0.0.1:9100").split(":");
        CustomAndroidAPI api = new CustomAndroidAPI();
        // The connect sits outside the try, so a failed connect leaves no printer to close.
        CustomPrinter printer = api.getPrinterDriverETH(target[0], Integer.parseInt(target[1]));
        try {
            System.out.println("Printer:  " + printer.getPrinterName());
            System.out.println("Info:     " + printer.getPrinterInfo());
            System.out.println("Firmware: " + printer.getFirmwareVersion());
            PrinterStatus status = printer.getPrinterFullStatus();
            System.out.println("No paper: " + status.stsNOPAPER + ", cover open: " + status.stsNOCOVER);

            PrinterFont font = new PrinterFont();
            font.setCharHeight(PrinterFont.FONT_SIZE_X2);
            font.setEmphasized(true);
            font.setJustification(PrinterFont.FONT_JUSTIFICATION_CENTER);
            printer.printTextLF("Thank you!", font);

            // The 200 by 60 logo is a filled circle and a filled rectangle in black on white.
            Bitmap logo = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(logo);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawCircle(30, 30, 25, paint);
            canvas.drawRect(70, 10, 190, 50, paint);
            printer.printImage(logo);

            printer.printBarcode("{BRECEIPT-0042", CustomPrinter.BARCODE_TYPE_CODE128,
                    CustomPrinter.BARCODE_HRI_BOTTOM, CustomPrinter.BARCODE_ALIGN_TO_CENTER, 2, 80);
            printer.printBarcode2D("https://example.org/r/42", CustomPrinter.BARCODE_TYPE_QRCODE,
                    CustomPrinter.IMAGE_ALIGN_TO_CENTER, 5);
            printer.feed(3);
            printer.cut(CustomPrinter.CUT_TOTAL);
        } finally {
            // Closing in the finally releases the connection even when a print call throws.
            printer.close();
        }
    }
}

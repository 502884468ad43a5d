/*
 * Checks named settings through SetVariable and GetVariable, and that bad names and bad value
 * types are refused. It also checks that two settings take effect: the port-open sleep delays
 * connect, and image sync adds status reads after a tall image. Each test sets the values back to
 * false and 0 so later tests don't inherit them.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PrinterTestSupport {

    @Test
    public void setThenGetGivesEachValueBackAndRefusesBadOnes() throws Exception {
        api.SetVariable("PRINT_IMAGE_SYNC", true);
        api.SetVariable("PRINT_BARCODE_SYNC", true);
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 25);
        assertEquals(true, api.GetVariable("PRINT_IMAGE_SYNC"));
        assertEquals(true, api.GetVariable("PRINT_BARCODE_SYNC"));
        assertEquals(25, api.GetVariable("SLEEP_MS_AFTER_OPEN_PORT"));

        // A string for the integer setting is refused, and the next line checks that the old 25 is
        // kept.
        assertError(() -> api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", "long"));
        assertEquals(25, api.GetVariable("SLEEP_MS_AFTER_OPEN_PORT"));
        assertError(() -> api.SetVariable("NO_SUCH_SETTING", 1));
        assertError(() -> api.GetVariable("NO_SUCH_SETTING"));

        api.SetVariable("PRINT_IMAGE_SYNC", false);
        api.SetVariable("PRINT_BARCODE_SYNC", false);
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 0);
    }

    static void assertError(Call call) throws Exception {
        assertError(CustomException.ERR_WRONGPARAMETERVALUE, call);
    }

    @Test
    public void connectionAndImagePrintReadTheSettings() throws Exception {
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 300);
        api.SetVariable("PRINT_IMAGE_SYNC", true);
        try {
            long start = System.currentTimeMillis();
            CustomPrinter printer = connect(0x237);
            // Connect must take at least the 300 ms sleep set above.
            assertTrue(System.currentTimeMillis() - start >= 300);

            // with the sync on, a long image is followed by status reads waiting for its end
            Bitmap tall = Bitmap.createBitmap(160, 400, Bitmap.Config.ARGB_8888);
            tall.eraseColor(Color.BLACK);
            printer.printImage(tall);
            byte[] received = standIn.received();
            int pageEnd = indexOf(received, 0x1b, 0x2a, 0x72, 0x42);
            assertTrue(pageEnd >= 0);
            byte[] after = Arrays.copyOfRange(received, pageEnd, received.length);
            // A 10 04 14 status query after the page-end bytes shows the library polled status
            // after sending the image.
            assertTrue(indexOf(after, 0x10, 0x04, 0x14) >= 0);
        } finally {
            // In finally, so a failure above still leaves both settings off.
            api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 0);
            api.SetVariable("PRINT_IMAGE_SYNC", false);
        }
    }
}

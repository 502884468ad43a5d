package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.printer.net.ComPortConnection;

/**
 * The library's serial port is one end of a pseudo-terminal pair made by socat; the stand-in
 * printer reads and writes the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest extends PrinterTestSupport {

    Process socat;

    @After
    public void stopSocat() {
        if (socat != null)
            socat.destroy();
    }

    @Test
    public void printsAndReadsStatusOverAPseudoTerminal() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        File library = new File(dir, "library");
        File printerEnd = new File(dir, "printer");
        // Raw with echo off, so bytes cross unchanged and the library's own output never comes
        // back as an answer.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + library, "pty,raw,echo=0,link=" + printerEnd)
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        // socat creates the links only after it starts; after 5 s the test goes on regardless.
        while (!(library.exists() && printerEnd.exists()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Thread serving = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(printerEnd);
                 FileOutputStream out = new FileOutputStream(printerEnd)) {
                standIn.serve(in, out);
            } catch (IOException e) {
                // socat ended
            }
        });
        serving.setDaemon(true);
        serving.start();

        standIn.id = 0x237;
        // Status byte 1 = 0x02 goes back as 10 0F 00 02 00 00, which the library must read as
        // cover open.
        standIn.status = new byte[]{0x00, 0x02, 0x00, 0x00};
        CustomPrinter printer = api.getPrinterDriverCOM(library.getPath());
        assertEquals("Custom K80", printer.getPrinterName());
        assertEquals(CustomPrinter.COMMTYPE_COM, printer.getCommPortType());
        assertEquals("DEVPORT:" + library.getPath(), printer.getPrinterInfo());
        printer.printTextLF("over serial");
        assertReceived(codes("over serial"));
        assertTrue(printer.getPrinterFullStatus().stsNOCOVER);

        // the port goes away: the text is reported lost
        ((ComPortConnection) api.driver).outputStream.close();
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, () -> printer.printTextLF("lost"));

        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> api.getPrinterDriverCOM(new File(dir, "no/such/tty").getPath()));
    }
}

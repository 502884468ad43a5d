/*
 * Shared base for the printer tests: each instance holds one StandInPrinter and one
 * CustomAndroidAPI, connect opens a driver to it, and closeAll shuts both after every test. The
 * helpers compare bytes as unsigned values and poll, because the StandInPrinter takes data off the
 * socket while the test thread moves on.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;

import standin.StandInPrinter;

/**
 * The stand-in printer on a free loopback port and the checks the printer tests share.
 */
public abstract class PrinterTestSupport {

    /**
     * JUnit builds a new instance for each test, so every test gets its own standIn and api.
     */
    public final StandInPrinter standIn = new StandInPrinter();
    public final CustomAndroidAPI api = new CustomAndroidAPI();
    /**
     * Set by the first connect, or by tests that call standIn.listen themselves; later connects
     * reuse it.
     */
    public int port;

    /**
     * Connects through Ethernet to the stand-in reporting model id; the stand-in listens once.
     */
    public CustomPrinter connect(int id) throws Exception {
        standIn.id = id;
        // server is set once standIn listens, so repeated connects in one test reuse the same port
        // instead of opening another.
        if (standIn.server == null)
            port = standIn.listen("127.0.0.1", 0);
        CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
        // Drops the identification traffic so tests see only what their own calls send.
        standIn.clearReceived();
        return printer;
    }

    @After
    public void closeAll() throws Exception {
        // driver is null after a failed connect, so it is checked before closing.
        if (api.driver != null)
            api.driver.close();
        standIn.close();
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to assertError
     * and receivedFor.
     */
    interface Call {
        void run() throws Exception;
    }

    public static void assertError(long code, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which the catch does not take; a CustomException with
            // another code fails the comparison, and any other exception propagates.
            fail("no error " + code);
        } catch (CustomException e) {
            assertEquals(code, e.GetErrorCode());
        }
    }

    public static int indexOf(byte[] data, int... sequence) {
        outer:
        for (int i = 0; i + sequence.length <= data.length; i++) {
            for (int j = 0; j < sequence.length; j++) {
                // Both sides are masked to 0..255, so a signed byte -23 matches 0xE9.
                if ((data[i + j] & 0xFF) != (sequence[j] & 0xFF))
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Waits until the stand-in has received the sequence.
     */
    public void assertReceived(int... sequence) throws InterruptedException {
        // Polls every 5 ms for up to 2 s, since written bytes reach standIn asynchronously.
        long end = System.currentTimeMillis() + 2000;
        while (indexOf(standIn.received(), sequence) < 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertTrue("not received", indexOf(standIn.received(), sequence) >= 0);
    }

    /**
     * What the stand-in receives for call from its first ESC on (a status query before it may come
     * from the cache or not), once it has arrived and stopped arriving.
     */
    public byte[] receivedFor(Call call) throws Exception {
        standIn.clearReceived();
        call.run();
        byte[] seen = standIn.received();
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            byte[] now = standIn.received();
            // Stops once a 50 ms wait adds no bytes and at least one has arrived; otherwise gives
            // up after 2 s with whatever is there.
            if (now.length > 0 && now.length == seen.length)
                break;
            seen = now;
        }
        // With no ESC in seen, indexOf returns -1 and max keeps the whole array.
        return Arrays.copyOfRange(seen, Math.max(0, indexOf(seen, 0x1b)), seen.length);
    }

    public static int[] codes(String text) {
        // Yields UTF-16 code units as ints, which indexOf compares by their low byte.
        return text.chars().toArray();
    }
}

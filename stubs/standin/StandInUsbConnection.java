/*
 * Stands in for the USB link to the printer: a Robolectric shadow of UsbDeviceConnection whose bulk
 * OUT transfers reach the stand-in printer, whose bulk IN transfers return its answers, whose
 * vendor control requests it answers as its second interface and which keeps the endpoints whose
 * halt was cleared. Register it with
 * @Config(shadows = StandInUsbConnection.class).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {

    public static StandInPrinter printer;

    /**
     * The printer's answers waiting for a bulk IN transfer.
     */
    public static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * The endpoint addresses of the standard CLEAR_FEATURE(ENDPOINT_HALT) requests received.
     */
    public static final List<Integer> clearedHalts = new ArrayList<>();

    public static void attach(StandInPrinter standIn) {
        printer = standIn;
        synchronized (pending) {
            pending.reset();
        }
        clearedHalts.clear();
        standIn.replies = new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (pending) {
                    pending.write(b);
                    pending.notifyAll();
                }
            }
        };
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
            if (requestType == 0x02 && request == 0x01 && value == 0)
                clearedHalts.add(index);
            return length;
        }
        // Only the request code picks the answer; value and index are ignored.
        byte[] payload = printer.query(request);
        if (payload == null)
            return -1;
        int n = Math.min(length, payload.length);
        System.arraycopy(payload, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            try {
                printer.accept(buffer, length);
            } catch (IOException e) {
                return -1;
            }
            return length;
        }
        synchronized (pending) {
            if (pending.size() == 0) {
                try {
                    // A timeout of 0 waits just 1 ms here, whereas Android treats 0 as no limit.
                    pending.wait(Math.max(timeout, 1));
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            byte[] data = pending.toByteArray();
            int n = Math.min(length, data.length);
            System.arraycopy(data, 0, buffer, 0, n);
            pending.reset();
            pending.write(data, n, data.length - n);
            return n;
        }
    }
}

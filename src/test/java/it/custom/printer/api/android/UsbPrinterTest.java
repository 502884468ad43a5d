package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.printer.net.UsbPrinter;
import standin.StandInUsbConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class UsbPrinterTest extends PrinterTestSupport {

    final Context context = RuntimeEnvironment.getApplication();
    final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /**
     * ForceCheck2ndInterfaceAvailable is static state in the API class; turning it back on keeps
     * one test's forced-off setting from leaking into the next.
     */
    @After
    public void secondInterfaceBack() {
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(true);
    }

    static UsbEndpoint endpoint(int address) {
        UsbEndpoint endpoint = mock(UsbEndpoint.class);
        when(endpoint.getAddress()).thenReturn(address);
        // USB_DIR_IN is 0x80, so address 0x81 gives an IN endpoint and 0x01 gives 0, an OUT one.
        when(endpoint.getDirection()).thenReturn(address & UsbConstants.USB_DIR_IN);
        when(endpoint.getMaxPacketSize()).thenReturn(64);
        return endpoint;
    }

    /**
     * Mocks a device with one printer-class interface, OUT endpoint at index 0 and IN at 1. It
     * registers the device with the shadow UsbManager and grants permission so the library needs
     * no permission request.
     */
    UsbDevice device(String name, int vendor) {
        UsbEndpoint out = endpoint(0x01);
        UsbEndpoint in = endpoint(0x81);
        UsbInterface printerInterface = mock(UsbInterface.class);
        when(printerInterface.getInterfaceClass()).thenReturn(UsbConstants.USB_CLASS_PRINTER);
        when(printerInterface.getEndpoint(0)).thenReturn(out);
        when(printerInterface.getEndpoint(1)).thenReturn(in);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(vendor);
        when(device.getProductId()).thenReturn(0x0300);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(printerInterface);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        usb.grantPermission(device);
        return device;
    }

    @Test
    public void enumListsOnlyThePrinterVendor() throws Exception {
        // With no devices registered the enumeration gives null, not an empty array.
        assertNull(CustomAndroidAPI.EnumUsbDevices(context));
        UsbDevice first = device("/dev/bus/usb/001/002", 3540);
        UsbDevice second = device("/dev/bus/usb/001/003", 3540);
        // An otherwise identical device with vendor 0x046D must be left out.
        device("/dev/bus/usb/001/004", 0x046D);
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(Arrays.asList(CustomAndroidAPI.EnumUsbDevices(context))));
    }

    CustomPrinter connect(UsbDevice device) throws Exception {
        StandInUsbConnection.attach(standIn);
        CustomPrinter printer = api.getPrinterDriverUSB(device, context);
        // Drops the connect handshake bytes so later checks see only what the test itself causes.
        standIn.clearReceived();
        return printer;
    }

    @Test
    public void controlRequestsServeTheSecondInterface() throws Exception {
        standIn.status = new byte[]{0x00, 0x00, 0x00, 0x01};
        standIn.firmware = "3.10";
        CustomPrinter printer = connect(device("/dev/bus/usb/001/002", 3540));
        assertEquals("Custom K80", printer.getPrinterName());
        assertEquals(CustomPrinter.COMMTYPE_USB, printer.getCommPortType());
        printer.printTextLF("over usb");
        assertReceived(codes("over usb"));
        // Status byte 3 = 0x01, read here through control request 0x10, must come out as a cut
        // error.
        assertTrue(printer.getPrinterFullStatus().stsCUTERROR);
        assertEquals("3.10", printer.getFirmwareVersion());
        // the halt of both endpoints is cleared at connect
        assertEquals(Arrays.asList(0x01, 0x81), StandInUsbConnection.clearedHalts);

        // a printer that stalls every transfer: the text is reported lost
        standIn.keep = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("stalled");
            }
        };
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, () -> printer.printTextLF("stalled"));
        standIn.keep = null;
        printer.clearPrinterQueue();
        printer.resetHardware();
        assertTrue(standIn.controlRequests.containsAll(Arrays.asList(0x01, 0x20, 0x21, 0x10, 0x25, 0xA1, 0xA0)));
        // No in-band status query reached the data link, so status went by control request.
        assertEquals(-1, indexOf(standIn.received(), 0x10, 0x04, 0x14));
        assertEquals(-1, indexOf(standIn.received(), 0x1f, 0x48));

        // the reset closed the link: no control request goes out on it
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, printer::getPrinterFullStatus);
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, printer::getFirmwareVersion);
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, printer::clearPrinterQueue);
    }

    @Test
    public void forcedOffSecondInterfaceGoesInBand() throws Exception {
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
        standIn.status = new byte[]{0x01, 0x00, 0x00, 0x00};
        UsbDevice device = device("/dev/bus/usb/001/002", 3540);

        // a failed connect leaves the connection able to connect again and read the id in-band
        StandInUsbConnection.attach(standIn);
        UsbPrinter link = new UsbPrinter();
        // The mocked device has only a printer-class interface, so asking for HID fails.
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> link.connect(UsbConstants.USB_CLASS_HID, device, context));
        assertEquals(0x237, link.connect(UsbConstants.USB_CLASS_PRINTER, device, context));
        link.close();

        CustomPrinter printer = connect(device);
        assertEquals("Custom K80", printer.getPrinterName());
        assertTrue(printer.getPrinterFullStatus().stsNOPAPER);
        assertEquals("1.00", printer.getFirmwareVersion());
        printer.clearPrinterQueue();
        // With the second interface off, status, firmware and the queue clear travel as bytes on
        // the data link.
        assertReceived(0x10, 0x04, 0x14);
        assertReceived(0x1d, 0x49, 0x03);
        assertReceived(0x1c, 0xc0, 0x18, 0x10, 0x14, 0x17);
        assertTrue(standIn.controlRequests.isEmpty());
    }

    @Test
    public void otherVendorIsRefused() throws Exception {
        StandInUsbConnection.attach(standIn);
        // Same mock but vendor 0x046D, so the driver refuses it as unrecognized.
        assertError(CustomException.ERR_DEVICENOTRECOGNIZED,
                () -> api.getPrinterDriverUSB(device("/dev/bus/usb/001/004", 0x046D), context));
    }
}

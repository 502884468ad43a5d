/*
 * Robolectric tests of the Bluetooth entry points of CustomAndroidAPI. They cover listing bonded
 * and scanned devices, connecting classic and BLE links, printing text and reading status. They
 * also cover the errors for a disabled radio, a silent device, an unacknowledged write and a
 * closed link. StandInBluetoothDevice shadows BluetoothDevice. standIn, whose fields set the id
 * and status the device answers with, is handed to it or to StandInGatt. Static state is reset in
 * the @After method and in finally blocks, so one test does not affect the next.
 */
package it.custom.printer.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import app.printer.net.BasePrinter;
import app.printer.net.BluetoothLePrinter;
import app.printer.net.BluetoothPrinter;
import standin.StandInBluetoothDevice;
import standin.StandInGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class BluetoothPrinterTest extends PrinterTestSupport {

    BluetoothAdapter adapter;

    /**
     * Every test starts with the adapter on; tests that switch it off do so only after their
     * positive checks.
     */
    @Before
    public void radioOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void noPrinter() {
        // The static printer field would otherwise carry over into the next test, where a device
        // with no printer attached must stay silent.
        StandInBluetoothDevice.printer = null;
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void enumListsTheBondedDevices() throws Exception {
        BluetoothDevice first = device("00:11:22:33:AA:01", "KUBE-BT");
        BluetoothDevice second = device("00:11:22:33:AA:02", "S'PRINT-BT");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        BluetoothDevice[] found = CustomAndroidAPI.EnumBluetoothDevices();
        // Compared as sets, since the bonded devices come from a HashSet with no fixed order.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(Arrays.asList(found)));

        shadowOf(adapter).setEnabled(false);
        assertError(CustomException.ERR_INITCOMMUNICATIONERROR, CustomAndroidAPI::EnumBluetoothDevices);
        // An adapter that is not supported must give the same error code as a disabled one; the
        // finally restores the static flag even if the assertion fails.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            assertError(CustomException.ERR_INITCOMMUNICATIONERROR, CustomAndroidAPI::EnumBluetoothDevices);
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void connectPrintsAndReadsStatusOnBothPaths() throws Exception {
        StandInBluetoothDevice.printer = standIn;
        standIn.id = 0x237;
        // With 0x02 in byte 1, this status must report stsNOCOVER.
        standIn.status = new byte[]{0x00, 0x02, 0x00, 0x00};
        CustomPrinter k80 = api.getPrinterDriverBT(device("00:11:22:33:AA:01", "KUBE-BT"));
        assertEquals("Custom K80", k80.getPrinterName());
        assertEquals(CustomPrinter.COMMTYPE_BLUETOOTH, k80.getCommPortType());
        k80.printTextLF("over bluetooth");
        assertReceived(codes("over bluetooth"));
        assertTrue(k80.getPrinterFullStatus().stsNOCOVER);

        // a closed connection connects again and reads the id
        BasePrinter link = api.driver;
        link.close();
        assertEquals(0x237, link.connect(device("00:11:22:33:AA:01", "KUBE-BT")));

        // a service-record socket for S'PRINT-BT names
        standIn.id = 0x50;
        // The S'Print answers its status from sprintStatus, and 0x04 must show as no paper.
        standIn.sprintStatus = 0x04;
        CustomPrinter sprint = api.getPrinterDriverBT(device("00:11:22:33:AA:02", "S'PRINT-BT 01"));
        assertEquals("Custom S'Print", sprint.getPrinterName());
        sprint.printTextLF("service record");
        assertReceived(codes("service record"));
        assertTrue(sprint.getPrinterFullStatus().stsNOPAPER);

        // the link drops: the text is reported lost
        ((BluetoothPrinter) api.driver).output.close();
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, () -> sprint.printTextLF("lost"));

        assertError(CustomException.ERR_WRONGPARAMETERVALUE, () -> api.getPrinterDriverBT(null));
    }

    @Test
    public void silentDeviceIsAnInitError() throws Exception {
        // No printer is attached to this device, so the id request gets no answer; the failed
        // attempt must leave api.driver null.
        assertError(CustomException.ERR_INITCOMMUNICATIONERROR,
                () -> api.getPrinterDriverBT(device("00:11:22:33:AA:03", "KUBE-BT")));
        assertNull(api.driver);
    }

    @Test
    public void leDeviceThatNeverConnectsTimesOut() throws Exception {
        BluetoothLePrinter link = new BluetoothLePrinter();
        // A bare BluetoothLePrinter whose device never reports a connection must give up with
        // ERR_PRINTERNOTCONNECTED.
        assertError(CustomException.ERR_PRINTERNOTCONNECTED,
                () -> link.connect(device("00:11:22:33:BB:04", "KUBE-BLE"), RuntimeEnvironment.getApplication()));
    }

    static ScanResult scanResult(BluetoothDevice device, int manufacturer) throws Exception {
        // Raw advertising data: the length byte 5 covers the 0xFF manufacturer-specific type, the
        // 16-bit manufacturer code low byte first, and two payload bytes.
        byte[] record = {5, (byte) 0xFF, (byte) manufacturer, (byte) (manufacturer >> 8), 1, 2};
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, record);
        return new ScanResult(device, scanRecord, -50, 0);
    }

    @Test
    public void leScanKeepsNamedPrintersOnce() throws Exception {
        // With no results the scan returns null, not an empty array.
        assertNull(CustomAndroidAPI.EnumBluetoothLeDevices(50));

        BluetoothDevice printer = device("00:11:22:33:BB:01", "KUBE-BLE");
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:BB:02");
        BluetoothDevice other = device("00:11:22:33:BB:03", "Headset");
        for (ScanResult result : new ScanResult[]{scanResult(printer, 0x0DD4), scanResult(printer, 0x0DD4),
                scanResult(unnamed, 0x0DD4), scanResult(other, 0x004C)})
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        // Of four results only the named printer comes back, once, though it was seen twice; the
        // unnamed device and the "Headset" with another manufacturer code are left out.
        assertArrayEquals(new BluetoothDevice[]{printer}, CustomAndroidAPI.EnumBluetoothLeDevices(50));

        shadowOf(adapter).setEnabled(false);
        assertError(CustomException.ERR_INITCOMMUNICATIONERROR, () -> CustomAndroidAPI.EnumBluetoothLeDevices(50));
    }

    @Test
    public void leConnectPrintsAndReadsStatus() throws Exception {
        standIn.id = 0x237;
        standIn.status = new byte[]{0x01, 0x00, 0x00, 0x00};
        BluetoothDevice device = device("00:11:22:33:BB:01", "KUBE-BLE");
        // StandInGatt.attach makes the device's GATT answer from standIn, so getPrinterDriverBLE
        // can read the id and status.
        StandInGatt.attach(device, standIn);
        CustomPrinter printer = api.getPrinterDriverBLE(device, RuntimeEnvironment.getApplication());
        assertEquals("Custom K80", printer.getPrinterName());
        assertEquals(CustomPrinter.COMMTYPE_BLUETOOTH_LE, printer.getCommPortType());
        assertEquals("ADDRESS:00:11:22:33:BB:01 NAME:KUBE-BLE", printer.getPrinterInfo());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattDescriptor config = gatt.getService(StandInGatt.SERVICE)
                .getCharacteristic(StandInGatt.NOTIFY).getDescriptor(StandInGatt.CLIENT_CONFIG);
        // Connecting must have enabled notifications by writing ENABLE_NOTIFICATION_VALUE into the
        // client config descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        printer.printTextLF("over the air");
        assertReceived(codes("over the air"));
        assertTrue(printer.getPrinterFullStatus().stsNOPAPER);

        // a write the printer does not acknowledge is reported, as is one with no link
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        printer.setWriteTimeout(50);
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, () -> printer.printTextLF("unacknowledged"));
        // A link that never connected fails writes with the communication error, not the
        // not-connected error the closed driver gives below.
        assertError(CustomException.ERR_PRINTERCOMMUNICATIONERROR, () -> new BluetoothLePrinter().write(new byte[]{0x18}));

        printer.close();
        // After close, both printing and a firmware query report not connected.
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, () -> printer.printTextLF("after close"));
        assertError(CustomException.ERR_PRINTERNOTCONNECTED, printer::getFirmwareVersion);
    }
}

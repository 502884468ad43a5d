/*
 * Stands in for the Bluetooth LE link to the printer: it gives a device's GATT connection (as
 * Robolectric's shadows make it) the printer service with its write and notify characteristics,
 * hands what the library writes to the stand-in printer and, once the library has enabled
 * notifications in the client configuration descriptor, delivers the printer's answers through
 * onCharacteristicChanged. Like a radio, it fires the library's callbacks from its own thread once
 * the library waits for them.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInGatt {

    public static final UUID SERVICE = UUID.fromString("43555354-5352-5643-3031-435553544F4D");
    public static final UUID WRITE = UUID.fromString("43555354-4348-4152-3131-435553544F4D");
    public static final UUID NOTIFY = UUID.fromString("43555354-4348-4152-3132-435553544F4D");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Puts the stand-in printer behind every GATT connection to device.
     */
    public static void attach(BluetoothDevice device, StandInPrinter printer) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            BluetoothGattCallback library = shadowGatt.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            notify.addDescriptor(config);
            AtomicBoolean notifying = new AtomicBoolean();
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notify);
            printer.replies = new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    if (!notifying.get())
                        return;
                    notify.setValue(Arrays.copyOfRange(b, off, off + len));
                    // This calls the two-argument onCharacteristicChanged, whereas Android 13 and
                    // later deliver the three-argument form carrying the value, so a library that
                    // overrides only that form hears nothing here.
                    library.onCharacteristicChanged(gatt, notify);
                }
            };
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    later(() -> library.onConnectionStateChange(g, status, newState));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    later(() -> library.onServicesDiscovered(g, status));
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    later(() -> library.onMtuChanged(g, mtu, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    if (d == config)
                        notifying.set(Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                    later(() -> library.onDescriptorWrite(g, d, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    byte[] data = c.getValue();
                    try {
                        printer.accept(data, data.length);
                    } catch (IOException e) {
                        // If the printer rejects the data, the library never gets
                        // onCharacteristicWrite, unlike Android, which reports a write through
                        // that callback with a status.
                        return;
                    }
                    later(() -> library.onCharacteristicWrite(g, c, status));
                }
            });
            shadowGatt.notifyConnection(device.getAddress());
        });
    }

    /**
     * Runs the callback from another thread once the calling thread waits (at most 6 s later).
     */
    public static void later(Runnable callback) {
        Thread caller = Thread.currentThread();
        Thread firing = new Thread(() -> {
            long end = System.currentTimeMillis() + 6000;
            // Android fires GATT callbacks on its own binder thread whatever the caller is doing.
            // Here a callback waits until the calling thread is in a timed wait, or until 6 s have
            // passed.
            while (caller.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            callback.run();
        });
        firing.setDaemon(true);
        firing.start();
    }
}

/*
 * Stands in for the Bluetooth radio link to the printer: a Robolectric shadow of BluetoothDevice
 * whose RFCOMM sockets (the channel socket the library reaches through reflection and the
 * service-record socket) are joined by pipes to the stand-in printer. Register it with
 * @Config(shadows = StandInBluetoothDevice.class); with no printer set, nothing answers.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    public static StandInPrinter printer;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        return link();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return link();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return link();
    }

    /**
     * A socket whose output the printer reads and whose input the printer's answers feed.
     */
    public static BluetoothSocket link() throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        PipedOutputStream toPrinter = new PipedOutputStream();
        PipedInputStream printerInput = new PipedInputStream(toPrinter, 64 * 1024);
        shadow.setOutputStream(toPrinter);
        StandInPrinter target = printer;
        if (target != null) {
            Thread serving = new Thread(() -> {
                try {
                    target.serve(printerInput, shadow.getInputStreamFeeder());
                } catch (IOException e) {
                    // the library closed the socket
                }
            });
            serving.setDaemon(true);
            serving.start();
        }
        return socket;
    }
}

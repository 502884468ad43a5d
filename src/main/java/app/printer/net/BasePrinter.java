/*
 * Shared base for the printer links. Incoming bytes collect in receivedBytes under its monitor.
 * readAvailable, readBytes and readResponse poll it every 2 ms and remove what they return from
 * its front. A command exchange runs between beginTransaction, which takes portLock and drops
 * stale bytes, and endTransaction, which stamps lastActivityTime and releases the lock; the same
 * thread must call both. While transactionMode is set, writes gather in transactionBuffer until
 * takeTransactionBuffer hands the bytes over and empties it.
 */
package app.printer.net;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.CustomException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the printer connections: the receive buffer that the reader thread (or the BLE
 * callback) fills, the waits on it, the port hold against the keep-alive thread and the
 * transaction buffer. The links themselves are in the subclasses.
 */
public abstract class BasePrinter {

    /**
     * Time a reply of unknown length may pause before it counts as complete.
     */
    public static final int RESPONSE_GAP_MS = 50;

    /**
     * Whether the second interface (UDP on Ethernet, control requests on USB) may be used.
     */
    public static boolean forceCheck2ndInterface = true;

    /**
     * Received bytes; whoever adds or takes bytes holds this list's monitor.
     */
    public final List<Byte> receivedBytes = new ArrayList<>();

    public Thread readerThread = null;
    public Thread keepAliveThread = null;

    /**
     * The bodies of the reader and keep-alive threads, and the threads that close() stopped:
     * restartThreads runs the bodies again once those have ended.
     */
    public Runnable readerLoop = null;
    public Runnable keepAliveLoop = null;
    public Thread[] stoppedThreads = new Thread[0];

    /**
     * Link state for the background threads: 0 idle, 1 open, 2 stopped.
     */
    public volatile int state = 0;
    public volatile boolean connected = false;
    /**
     * Set when the object is created and again at each endTransaction, so it marks the end of the
     * last exchange, not the last byte received.
     */
    public volatile long lastActivityTime = System.currentTimeMillis();

    /**
     * Read timeout in milliseconds: the longest readBytes waits, and the longest readResponse
     * waits for its first byte.
     */
    public int timeoutMs = 1000;
    public int writeTimeoutMs = 1000;

    public String connectionInfo = "";

    /**
     * The second interface answered its check at connect; it is used only while connected.
     */
    public boolean interfaceVerified = false;

    public volatile boolean transactionMode = false;
    public final ByteArrayOutputStream transactionBuffer = new ByteArrayOutputStream();

    public final ReentrantLock portLock = new ReentrantLock();

    public abstract int getConnectionType();

    public abstract void close() throws CustomException;

    public abstract void write(byte[] data) throws CustomException;

    public abstract byte[] sendAndRead(byte[] command, int readSize) throws CustomException;

    public abstract int getPrinterId() throws CustomException;

    public abstract int getPrinterStatus() throws CustomException;

    /**
     * Each connect and open variant refuses by default; a subclass overrides only those its link
     * supports, so an unsupported call fails with ERR_DEVICENOTSUPPORTED instead of doing nothing.
     */
    public int connect(BluetoothDevice device) throws CustomException {
        throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
    }

    public int connect(String address, int port) throws CustomException {
        throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
    }

    public int connect(int interfaceClass, UsbDevice device, Context context) throws CustomException {
        throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
    }

    public int connect(BluetoothDevice device, Context context) throws CustomException {
        throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
    }

    public int open(String path) throws CustomException {
        throw new CustomException(CustomException.ERR_DEVICENOTSUPPORTED);
    }

    /**
     * After close() has stopped the reader and keep-alive threads (state 2), waits for them to end
     * and starts them again, so the same connection can connect again.
     */
    public void restartThreads() {
        // Only state 2 goes on: on an idle or open link the threads are still running, and
        // starting more would run each body twice.
        if (state != 2)
            return;
        for (Thread stopped : stoppedThreads) {
            try {
                if (stopped != null)
                    stopped.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; while it is set, each later join in this loop
                // throws at once, so the remaining threads are not waited for.
                Thread.currentThread().interrupt();
            }
        }
        // State goes back to 0 before the new threads start, so they never see the stopped value.
        state = 0;
        // New Thread objects run the same bodies, because a Thread that has ended cannot be
        // started again.
        readerThread = new Thread(readerLoop);
        readerThread.start();
        keepAliveThread = new Thread(keepAliveLoop);
        keepAliveThread.start();
    }

    public boolean isClosed() {
        return !connected;
    }

    public String getDeviceInfo() {
        return connectionInfo;
    }

    public boolean supportsInterfaceQuery() {
        return connected && interfaceVerified;
    }

    /**
     * Checks that the link is usable and empties the receive buffer.
     */
    public void prepareIo() throws CustomException {
        if (!connected)
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        clearReceived();
    }

    /**
     * Start of a command exchange: holds the port and empties the receive buffer.
     */
    public void beginTransaction() {
        // Locking only when the lock is not already held keeps the hold count at one, so the
        // single unlock in endTransaction frees the port even if begin was called twice.
        if (!portLock.isHeldByCurrentThread())
            portLock.lock();
        clearReceived();
    }

    /**
     * End of a command exchange: stamps the activity time and releases the port.
     */
    public void endTransaction() {
        lastActivityTime = System.currentTimeMillis();
        // Unlocking a ReentrantLock the thread does not hold throws IllegalMonitorStateException,
        // so an end without a matching begin does nothing here.
        if (portLock.isHeldByCurrentThread())
            portLock.unlock();
    }

    public void clearReceived() {
        synchronized (receivedBytes) {
            receivedBytes.clear();
        }
    }

    /**
     * Takes whatever has arrived, without waiting; an empty array when nothing has.
     */
    public byte[] readAvailable() {
        synchronized (receivedBytes) {
            return take(receivedBytes.size());
        }
    }

    /**
     * Waits up to the read timeout for readSize bytes and takes them; fewer when the time runs
     * out, null when none came.
     */
    public byte[] readBytes(int readSize) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 2 ms until readSize bytes are buffered or timeoutMs passes: with readSize 4
        // and three bytes in by the deadline, it returns those three after about 1000 ms. Bytes
        // beyond readSize stay for the next read.
        while (available() < readSize && System.currentTimeMillis() < end)
            pause();
        synchronized (receivedBytes) {
            byte[] result = take(Math.min(readSize, receivedBytes.size()));
            return result.length == 0 ? null : result;
        }
    }

    /**
     * Waits up to the read timeout for a reply of unknown length, then until it stops arriving;
     * copies it into buffer and returns its length (0 when nothing came).
     */
    public int readResponse(byte[] buffer) {
        // The first phase waits up to timeoutMs for any byte. The second phase ends only after
        // RESPONSE_GAP_MS with no new bytes, so a steady trickle can run past timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (available() == 0 && System.currentTimeMillis() < end)
            pause();
        int seen = available();
        long quietSince = System.currentTimeMillis();
        while (seen > 0 && System.currentTimeMillis() - quietSince < RESPONSE_GAP_MS) {
            pause();
            // Any change in the count restarts the gap: bytes arriving at 0, 30 and 70 ms end the
            // wait at about 120 ms.
            if (available() != seen) {
                seen = available();
                quietSince = System.currentTimeMillis();
            }
        }
        synchronized (receivedBytes) {
            // Bytes beyond buffer.length stay in receivedBytes for the next read.
            byte[] result = take(Math.min(buffer.length, receivedBytes.size()));
            System.arraycopy(result, 0, buffer, 0, result.length);
            return result.length;
        }
    }

    public int available() {
        synchronized (receivedBytes) {
            return receivedBytes.size();
        }
    }

    /**
     * Removes the first count received bytes; the caller holds the receivedBytes monitor.
     */
    public byte[] take(int count) {
        // count must not exceed the buffered size, or get throws; each caller here passes a size
        // clamped under the same monitor.
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++)
            result[i] = receivedBytes.get(i);
        // Clearing the prefix through subList moves the remaining bytes to the front in one step,
        // keeping their arrival order.
        receivedBytes.subList(0, count).clear();
        return result;
    }

    public static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * While recording, writes only go into the transaction buffer.
     */
    public void setTransactionMode(boolean recording) {
        transactionMode = recording;
    }

    /**
     * True while a transaction is recorded: nothing reaches the printer then.
     */
    public boolean isReady() {
        return transactionMode;
    }

    public void addToTransaction(byte[] data) {
        synchronized (transactionBuffer) {
            transactionBuffer.write(data, 0, data.length);
        }
    }

    public int availableBytes() {
        synchronized (transactionBuffer) {
            return transactionBuffer.size();
        }
    }

    public byte[] takeTransactionBuffer() {
        synchronized (transactionBuffer) {
            // The copy and the reset happen under one monitor, so no addToTransaction can land
            // between them and be lost.
            byte[] data = transactionBuffer.toByteArray();
            transactionBuffer.reset();
            return data;
        }
    }

    public void resetTransaction() {
        synchronized (transactionBuffer) {
            transactionBuffer.reset();
        }
    }
}

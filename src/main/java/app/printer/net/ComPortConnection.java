/*
 * Drives a printer through a device file, opening the same path once for writing and once for
 * reading. Two background threads share the instance's fields: one copies whatever the input
 * stream has into the inherited receivedBytes list, and one sends a one-byte keep-alive when
 * lastActivityTime, which every write refreshes, is more than 20 seconds old. open() must succeed
 * before the query methods work, because it sets the streams, the connected flag and the state,
 * then probes the printer id. The id and status queries check the connection, send their commands
 * inside a transaction, read the reply and decode one or two bytes while holding lock, so their
 * exchanges do not interleave.
 */
package app.printer.net;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;
import logging.Logger;
import app.util.ByteUtils;
import app.util.PrinterSettings;

/**
 * Connection over a device file such as a serial port. The constructor starts two background
 * threads driven by state (0 = not opened, 1 = opened, 2 = stopped). Once close() sets 2 they end,
 * until open() starts them again.
 */
public class ComPortConnection extends BasePrinter
{
    public static final ByteBuffer buffer = ByteBuffer.allocate(4096);

    /**
     * Monitor that serializes the request-and-reply exchanges in getPrinterId, getPrinterStatus
     * and getPrinterIdFF; write() locks this instance instead.
     */
    public String lock = "lock";
    public File deviceFile = null;
    public FileOutputStream outputStream = null;
    /**
     * close() resets these streams to null, and both threads treat a null inputStream as not
     * opened.
     */
    public FileInputStream inputStream = null;

    public ComPortConnection()
    {
        super();
        this.connected = false;

        // Reader: copies everything available on the device into receivedBytes.
        // State values: 0 = not opened, 1 = opened, 2 = stopped.
        this.readerThread = new Thread(readerLoop = new Runnable()
        {
            public void run()
            {
                int bytesRead = 0;
                byte[] rdata = new byte[1024];

                while (state != 2)
                {
                    // Before open() sets state 1, or after close() clears the stream, the loop
                    // only polls every 50 ms.
                    if (state == 0 || inputStream == null)
                    {
                        try
                        {
                            Thread.sleep(50);
                        } catch (Exception ex)
                        {
                        }
                        ;
                        continue;
                    }

                    // Reset on each pass so that a failed or skipped read never re-appends the
                    // previous pass's data.
                    bytesRead = 0;

                    // If close() closes or nulls the stream between the check above and this read,
                    // the exception is swallowed and bytesRead stays 0; state 2 then ends the
                    // loop.
                    try
                    {
                        if (inputStream.available() > 0)
                        {
                            bytesRead = inputStream.read(rdata);
                        }
                    } catch (Exception e)
                    {
                    }

                    if (bytesRead > 0)
                    {
                        // The list is locked while a chunk is appended, so code that locks the
                        // same list never sees a chunk half added.
                        synchronized (receivedBytes)
                        {
                            for (int x = 0; x < bytesRead; x++)
                            {
                                receivedBytes.add(rdata[x]);
                            }
                        }
                    }
                }
            }
        });
        this.readerThread.start();

        // Keep-alive: sends a single 0x18 byte after 20 seconds without activity.
        this.keepAliveThread = new Thread(keepAliveLoop = new Runnable()
        {
            public void run()
            {
                byte[] keepAlivePacket = new byte[1];
                keepAlivePacket[0] = (byte) 0x18;

                // The idle clock starts when the thread starts, so the first check does not
                // compare against a stale time.
                lastActivityTime = System.currentTimeMillis();

                while (state != 2)
                {
                    if (state == 0)
                    {
                        try
                        {
                            Thread.sleep(100);
                        } catch (Exception ex)
                        {
                        }
                        ;
                        // Idle time while the port is not opened is discarded, so the 20-second
                        // count begins only once the port is open.
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }

                    if (inputStream == null)
                    {
                        try
                        {
                            Thread.sleep(100);
                        } catch (Exception ex)
                        {
                        }
                        ;
                        // The same reset applies while the input stream is missing.
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }

                    try
                    {
                        // The check runs once a second, so with the last write at t = 0 ms the
                        // keep-alive goes out on the first check after 20000 ms, between about 20
                        // and 21 seconds.
                        Thread.sleep(1000);
                    } catch (Exception ex)
                    {
                    }
                    ;

                    if ( lastActivityTime + 20000 < System.currentTimeMillis())
                    {
                        beginTransaction();
                        try
                        {
                            write(keepAlivePacket);
                        } catch (Exception ex)
                        {
                        }
                        ;
                        // Reset even if the write failed, so a dead port is retried at most once
                        // per 20-second window rather than every second.
                        lastActivityTime = System.currentTimeMillis();

                        endTransaction();
                    }
                }
            }
        });
        this.keepAliveThread.start();
    }

    @Override
    public int getConnectionType()
    {
        return CustomPrinter.COMMTYPE_COM;
    }

    @Override
    public void prepareIo() throws CustomException
    {
        super.prepareIo();
    }

    @Override
    public void finalize() throws Throwable
    {
        // Releases the streams and stops the threads if the object is collected without an
        // explicit close().
        close();
        super.finalize();
    }

    @Override
    public void close() throws CustomException
    {
        // The thread references are kept here before the fields are cleared below.
        stoppedThreads = new Thread[] {this.readerThread, this.keepAliveThread};
        // Set before the interrupts so that each loop sees 2 when its sleep is cut short, and
        // exits.
        state = 2;

        try
        {
            // On a second close() these fields are already null, and the resulting exception is
            // swallowed by the catch below.
            this.readerThread.interrupt();
            this.readerThread = null;
            this.keepAliveThread.interrupt();
            this.keepAliveThread = null;

            connected = false;
        } catch (Exception ex)
        {
        }
        ;

        try
        {
            deviceFile = null;
            connected = false;
            // Each stream is closed on its own, so a failure closing the output stream still lets
            // the input stream be closed.
            if (this.outputStream != null)
            {
                try
                {
                    outputStream.close();
                } catch (Exception ex)
                {
                }
                ;
                outputStream = null;
            }

            if (this.inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (Exception ex)
                {
                }
                ;
                inputStream = null;
            }

            Logger.log("Connection closed");
        } catch (Exception e)
        {
            Logger.log("Connection closed ERROR");
        } finally
        {
            // The fields are cleared again here so they end up null even if logging threw.
            deviceFile = null;
            inputStream = null;
            outputStream = null;
        }
    }

    @Override
    public int open(String connectionString) throws CustomException
    {
        restartThreads();
        try
        {
            this.deviceFile = new File(connectionString);
            // Both streams open on the same path; if either fails, the catch closes whatever was
            // already opened.
            outputStream = new FileOutputStream(deviceFile);
            inputStream = new FileInputStream(deviceFile);
            this.connectionInfo = "DEVPORT:" + connectionString;

            // connected is set only after both streams exist, because getPrinterId, called next,
            // refuses to run without it.
            connected = true;
            state = 1;

            // Optional pause taken from the settings; an interrupt during it also reaches the
            // catch.
            int startupDelay = PrinterSettings.sleepMsAfterOpenPort;
            if (startupDelay > 0)
            {
                Thread.sleep(startupDelay);
            }

            // A failure here also lands in the catch. The connection is closed, which stops the
            // threads until the next open, and error 3 is thrown.
            return this.getPrinterId();
        } catch (Exception ex)
        {
            Logger.error("COMConnect Error " + ex.getMessage());
            this.close();
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
        }
    }

    @Override
    public int getPrinterId() throws CustomException
    {
        byte[] data = new byte[1024];
        int datalen = 0;

        // Fails fast with not-connected, before anything is sent, when open() has not succeeded or
        // close() has run.
        if (inputStream == null || !connected)
        {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }

        int printerId = -1;
        int firstByte = -1;

        prepareIo();

        synchronized (lock)
        {
            try
            {
                // The catch below also ends the transaction, so a failed exchange never leaves it
                // open, and any failure is reported as a communication error.
                beginTransaction();

                write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
                write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));

                datalen = readResponse(data);

                endTransaction();
            } catch (Exception e2)
            {
                endTransaction();
                Logger.error("getPrinterId Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            // Any reply other than exactly one byte, including none, gives -1 without an
            // exception, and open() then returns -1 as well.
            if (datalen != 1)
            {
                return -1;
            }

            firstByte = ByteUtils.toUnsigned(data[0]);

            // A reply of 255 (0xFF) switches to the two-byte request; getPrinterIdFF takes lock
            // again while it is already held, which Java's reentrant monitors allow.
            if (firstByte == 255)
            {
                return getPrinterIdFF();
            } else
            {
                printerId = firstByte;
            }

            return printerId;
        }
    }

    @Override
    public int getPrinterStatus() throws CustomException
    {
        byte[] data = new byte[1024];
        int datalen = 0;

        if (inputStream == null || !connected)
        {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }

        int firstByte = -1;
        int secondByte = -1;

        prepareIo();

        synchronized (lock)
        {
            try
            {
                beginTransaction();

                write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
                write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_53));

                datalen = readResponse(data);

                endTransaction();
            } catch (Exception e2)
            {
                endTransaction();
                Logger.error("getPrinterId Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            // One byte is returned as is; two bytes form a 16-bit value, high byte first, so 0x12,
            // 0x34 gives 18 << 8 | 52 = 4660; any other length gives -1.
            if (datalen != 1)
            {
                if (datalen == 2)
                {
                    firstByte = ByteUtils.toUnsigned(data[0]);
                    secondByte = ByteUtils.toUnsigned(data[1]);
                    return firstByte << 8 | secondByte;
                }
                return -1;
            }

            return ByteUtils.toUnsigned(data[0]);
        }
    }

    /**
     * This synchronizes on this instance, not on lock. lastActivityTime is updated even when bytes are
     * only buffered, so buffering also postpones the keep-alive.
     */
    @Override
    public synchronized void write(byte[] bytes) throws CustomException
    {
        if (transactionMode)
        {
            lastActivityTime = System.currentTimeMillis();
            Logger.log(bytes.length + " Bytes will be add to TransactionPrint Buffer");
            // In transaction mode the bytes are only queued with addToTransaction, and nothing
            // reaches the device here.
            addToTransaction(bytes);
            return;
        }
        try
        {
            lastActivityTime = System.currentTimeMillis();
            // After close() the stream is null, and that exception is reported as a communication
            // error like any other write failure.
            this.outputStream.write(bytes);
            this.outputStream.flush();
        } catch (Exception e)
        {
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }
    }

    @Override
    public byte[] sendAndRead(byte[] bytes, int len) throws CustomException
    {
        byte[] result = null;
        byte[] response = null;

        // The reply size must be 1 to 1024, so 0 or 1025 is rejected before anything is written.
        if (len < 1 || len > 1024)
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
        }
        response = new byte[len];

        prepareIo();

        // Only the write is inside the transaction; it is ended before readBytes is called, and on
        // failure it is ended before the original exception is rethrown.
        beginTransaction();
        try
        {
            write(bytes);
            endTransaction();
        } catch (Exception e)
        {
            endTransaction();
            throw e;
        }

        int receivedBytesCount = 0;

        // A null result counts as empty; otherwise the bytes are copied into an array of exactly
        // the received length, and null is returned when nothing arrived.
        result = readBytes(len);

        if (result != null)
        {
            receivedBytesCount = result.length;
        }
        if (receivedBytesCount != 0)
        {
            byte[] array1 = new byte[receivedBytesCount];
            for (int i = 0; i < receivedBytesCount; i++)
            {
                array1[i] = result[i];
            }
            return array1;
        }
        return null;
    }

    /**
     * Sends the extended id request and expects exactly two bytes, high byte first: 0x01, 0x2C
     * gives 1 << 8 | 44 = 300, and any other length gives -1.
     */
    public final int getPrinterIdFF() throws CustomException
    {
        byte[] data = new byte[1024];
        int datalen = 0;

        if (inputStream == null || !connected)
        {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }

        int firstByte = -1;
        int secondByte = -1;

        prepareIo();

        synchronized (lock)
        {
            try
            {
                beginTransaction();
                write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_FF));
                datalen = readResponse(data);
                endTransaction();
            } catch (Exception e2)
            {
                endTransaction();
                Logger.error("getPrinterIdFF Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            if (datalen != 2)
            {
                return -1;
            }
            firstByte = ByteUtils.toUnsigned(data[0]);
            secondByte = ByteUtils.toUnsigned(data[1]);
            return firstByte << 8 | secondByte;
        }
    }
}

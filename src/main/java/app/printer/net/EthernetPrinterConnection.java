/*
 * Talks to a networked printer over a TCP socket, with two background threads: one copies bytes
 * the socket has ready into the shared receivedBytes list, and one sends a one-byte keep-alive
 * after about 20 seconds without a direct write. connect opens the socket, sets state to 1,
 * optionally probes a side UDP query channel with checkUdpSupport, and returns getPrinterId; close
 * sets state to 2, which ends both loops, and clears the socket and streams. Id queries use that
 * UDP channel when supportsInterfaceQuery() returns true, and otherwise send commands over TCP
 * inside a begin/endTransaction pair under printLock. discoverPrinters runs a DiscoveryTask that
 * broadcasts a request for a set time and stores the distinct replying IP addresses in the static
 * discoveredHosts.
 */
package app.printer.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import logging.Logger;
import app.util.ByteUtils;
import app.util.PrinterSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class EthernetPrinterConnection extends BasePrinter {

    /**
     * DISCOVERY_SEND_PORT is both the local port the discovery send socket binds and the
     * destination port of each request; replies are read on DISCOVERY_RECEIVE_PORT.
     */
    public static final int DISCOVERY_SEND_PORT = 15000;
    public static final int DISCOVERY_RECEIVE_PORT = 15001;
    /**
     * exchangeUdp binds this port locally and also sends its query to the same port on the
     * printer.
     */
    public static final int UDP_QUERY_PORT = 15002;
    /**
     * A discovery request is CE_TAG followed by ZERO_ID_TAG, and a reply is counted only when its
     * text contains both CE_TAG and MAC_TAG.
     */
    public static final String CE_TAG = "<CE>";
    public static final String ZERO_ID_TAG = "<0000>";
    public static final String MAC_TAG = "<MAC>";
    public static final int DEFAULT_TCP_PORT = 9100;
    /**
     * Failed send rounds are counted over the whole discovery and the counter is never reset, so
     * five failures in total end it, even if they are not in a row.
     */
    public static final int MAX_SEND_ATTEMPTS = 5;
    public static final int CONNECT_TIMEOUT_MS = 3000;


    /**
     * Static fields pass the timeout into the DiscoveryTask thread and the result back to
     * discoverPrinters; discoveredHosts stays null when nobody answered.
     */
    public static String[] discoveredHosts = null;
    public static int discoveryTimeoutMs = 0;

    public Socket socket;
    public DataOutputStream output;
    public DataInputStream input;

    /**
     * Both locks are string literals, which Java interns, so every connection object in the
     * process synchronizes on the same two objects.
     */
    public String printLock;
    public String udpLock;

    /**
     * host is also the destination of every UDP query; close resets host to null and port to
     * DEFAULT_TCP_PORT.
     */
    public String host;
    public int port;

    public EthernetPrinterConnection() {
        super();

        printLock = "lock";
        udpLock = "lockUDP";
        socket = null;
        host = null;
        port = DEFAULT_TCP_PORT;

        connected = false;
        interfaceVerified = true;

       // The reader waits in 50 ms sleeps while state is 0 or there is no socket, and exits once
       // state is 2. It reads only after available() reports data, so read does not block waiting
       // for bytes.
       readerThread = new Thread(readerLoop = new Runnable() {
            @Override
            public void run() {
                byte[] rxbytes = new byte[1024];
                int added;
                // firstRead belongs to this Runnable, so the read timeout is applied once per run
                // of the loop, on the first pass that has a socket.
                Boolean firstRead = true;

                while (state != 2) {
                    if ((state == 0) || (socket == null)) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    if (firstRead) {
                        try {
                            socket.setSoTimeout(timeoutMs);
                        } catch (Exception e) {
                        }
                        firstRead = false;
                    }

                    added = 0;
                    try {
                        if (input.available() > 0)
                            added = input.read(rxbytes);
                    } catch (Exception e) {
                        // A read error only sets added to -1, so nothing is appended and the loop
                        // keeps polling until state becomes 2.
                        added = -1;
                    }

                    if (added > 0) {
                        // receivedBytes is shared with readers of the connection, so it is locked
                        // while bytes are appended.
                        synchronized (receivedBytes) {
                            for (int i = 0; i < added; i++)
                                receivedBytes.add(rxbytes[i]);
                        }
                    }
                }
            }
        });
        readerThread.start();

        // The keep-alive loop exits on state 2 and, while idle or without an input stream, keeps
        // resetting lastActivityTime. This way the 20 s window starts only once a connection is
        // live, and no keep-alive goes out right after connecting.
        keepAliveThread = new Thread(keepAliveLoop = new Runnable() {
            byte[] keepalive = null;

            @Override
            public void run() {

                keepalive = new byte[1];
                keepalive[0] = 0x18; // CAN

                lastActivityTime = System.currentTimeMillis();
                while (state != 2) {
                    if (state == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }

                    if (input == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        lastActivityTime = System.currentTimeMillis();
                        continue;
                    }
                    // The check runs once a second. With a last write at t=0, the test at t=20 s
                    // fails (20000 is not below 20000), and the byte goes out at about t=21 s.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    // send a keep-alive after 20 seconds without activity
                    if ((lastActivityTime + 20000L) < System.currentTimeMillis()) {
                        // A failed keep-alive write is ignored and lastActivityTime is still
                        // refreshed, so on a dead link the next try comes only after another 20 s.
                        beginTransaction();
                        try {
                            write(keepalive);
                        } catch (Exception e) {
                        }
                        lastActivityTime = System.currentTimeMillis();
                        endTransaction();
                    }
                }
            }
        });
        keepAliveThread.start();
    }

    /**
     * Blocks on join until the task ends, which normally takes at least timeoutMs because the task
     * only stops once that time has passed. An interrupt during join is swallowed. Returns null
     * when no printer replied, and throws the task's stored error otherwise.
     */
    public static String[] discoverPrinters(int timeoutMs, Context context) throws CustomException {
        DiscoveryTask discoveryTask;
        discoveredHosts = null;
        discoveryTimeoutMs = timeoutMs;
        CustomException err;

        discoveryTask = new DiscoveryTask();
        discoveryTask.start();
        try {
            discoveryTask.join();
        } catch (Exception e) {
        }

        // error is set either directly inside discoverLoop or by run catching a thrown
        // CustomException; a null error means the host list is valid.
        if ((err=discoveryTask.getError()) == null)
            return discoveredHosts;
        throw err;
    }

    @Override
    public int getConnectionType() {
        return CustomPrinter.COMMTYPE_ETHERNET;
    }

    @Override
    public void prepareIo() throws CustomException {
        super.prepareIo();
    }

    @Override
    public void finalize() throws Throwable {
        // Closing here makes a collected but still open connection stop its threads and release
        // its socket.
        close();
        super.finalize();
    }

    @Override
    public void close() throws CustomException {
        host = null;
        port = DEFAULT_TCP_PORT;
        // State 2 ends the reader and keep-alive loops. The threads are then dropped until connect
        // starts them again.
        stoppedThreads = new Thread[] {readerThread, keepAliveThread};
        // state is set to 2 before the interrupts so that threads woken from sleep see it at once
        // and leave their loops.
        state = 2;

        // connected is cleared again in the next block, so it ends false even if this block throws
        // part way.
        try {
            readerThread.interrupt();
            readerThread = null;
            keepAliveThread.interrupt();
            keepAliveThread = null;
            connected = false;
        } catch (Exception e) {
        }

        try {
            connected = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            Logger.info("Connection closed");
        } catch (Exception e) {
            Logger.info("Connection closed ERROR");
        } finally {
            // With output null, a later direct write fails inside its try and surfaces as a
            // communication error instead of reaching a closed socket.
            socket = null;
            input = null;
            output = null;
        }
    }

    @Override
    public int connect(String ipAddress, int portNumber) throws CustomException {

        // This runs before any socket work, so it happens even when the connect then fails and
        // close sets state 2 again.
        restartThreads();
        this.host = ipAddress;
        this.port = portNumber;

        Logger.info("Start Connect...");

        try {
            // close any previous socket and always open a new one
            if (socket != null) {
                // An old socket that never connected is only dropped here, not closed.
                if (socket.isConnected()) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                }
                socket = null;
            }
            // The socket is stored before connect() so that, if connect fails, the close in the
            // catch closes it.
            Socket sock = new Socket();
            socket = sock;
            // A refused or unreachable host, or no answer within CONNECT_TIMEOUT_MS (3000 ms),
            // throws into the catch below.
            sock.connect(new InetSocketAddress(ipAddress, portNumber), CONNECT_TIMEOUT_MS);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            connected = true;
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

            connectionInfo = "IP:" + ipAddress + " PORT:" + portNumber;
            // state becomes 1 only after both streams exist, and the keep-alive loop also waits
            // until input is set.
            state = 1;

            // An optional pause from PrinterSettings after the port opens, before the first query
            // is sent.
            int delay = PrinterSettings.sleepMsAfterOpenPort;
            if (delay > 0)
                Thread.sleep(delay);

            // interfaceVerified records whether the UDP channel passed all three checks; when
            // forceCheck2ndInterface is off, it is set false without any probe.
            if (forceCheck2ndInterface) {
                interfaceVerified = checkUdpSupport();
            } else {
                Logger.info("UDP communication Interface Forced UnSupported");
                interfaceVerified = false;
            }

            // Any exception from the id query also lands in the catch, so a printer that connects
            // but does not answer the id query is closed again.
            return getPrinterId();
        } catch (Exception e) {
            Logger.error("ETHConnect Error " + e.getMessage());
            // Any failure, including the UDP check or the id query, tears down the socket and sets
            // state to 2, which ends both worker threads until the next connect. It is reported as
            // code 3.
            close();
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
        }
    }

    /**
     * Needs an open socket and otherwise throws; after that it never throws and only returns true
     * or false. The result is true only when the first reply is exactly the four bytes of ref1,
     * the second is exactly one byte, and the third is six bytes that start with ref2. A null
     * reply (bind failure, send error, timeout or bad header) fails the matching check.
     */
    public Boolean checkUdpSupport() throws CustomException
    {
        byte[] qres;
        byte[] ref1 = {(byte) 'C', (byte) '.', (byte) 'E', (byte) '.'};
        byte[] ref2 = {(byte) 0x10, (byte) 0x0f};

        if ((socket==null) || (socket.isConnected()==false))
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);

        // udpLock is held across all three queries so that no other UDP query can run between
        // them; queryUdp takes it again, which a Java monitor allows for the same thread.
        synchronized (udpLock) {
            // the printer must answer "C.E."
            qres = queryUdp(PrinterCommands.CMD_SOH);
            if ((qres == null) || (qres.length != 4)) {
                Logger.error("UDP communication Interface Check 1a Fails");
                return false;
            }
            if ((qres[0] != ref1[0]) || (qres[1] != ref1[1]) || (qres[2] != ref1[2]) || (qres[3] != ref1[3])) {
                Logger.error("UDP communication Interface Check 1b Fails");
                return false;
            }

            qres = queryUdp(PrinterCommands.CMD_SPACE);
            if ((qres == null) || (qres.length != 1)) {
                Logger.error("UDP communication Interface Check 2 Fails");
                return false;
            }

            qres = queryUdp(PrinterCommands.CMD_DLE);
            if ((qres == null) || (qres.length != 6)) {
                Logger.error("UDP communication Interface Check 3a Fails");
                return false;
            }

            if ((qres[0] != ref2[0]) || (qres[1] != ref2[1])) {
                Logger.error("UDP communication Interface Check 3b Fails");
                return false;
            }
        }
        Logger.info("UDP communication Interface Supported");
        return true;
    }

    @Override
    public int getPrinterId() throws CustomException {
        byte printerId[] = new byte[1024];
        int rv;

        if ((socket==null) || (socket.isConnected()==false))
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);

        if (supportsInterfaceQuery()) {
            synchronized (udpLock) {
                byte[] qres = queryUdp(PrinterCommands.CMD_SPACE);
                // A null or empty UDP reply skips this block and reaches the final throw; a reply
                // of any other non-zero length returns -1.
                if ((qres!=null) && (qres.length > 0)) {
                    if (qres.length != 1)
                        return -1;
                    rv = ByteUtils.toUnsigned(qres[0]);
                    if (rv == 0xff)
                        return getPrinterIdFF();
                    return rv;
                }
            }
        } else {
            // we do not know (yet) the printer id: then we must receive
            prepareIo();
            // The commands are written inside a transaction, and readResponse fills printerId and
            // returns the number of bytes it got.
            synchronized (printLock) {
                try {
                    beginTransaction();
                    write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
                    write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL));
                    rv = readResponse(printerId);
                    endTransaction();
                } catch (Exception ex) {
                    // endTransaction also runs on failure, so every beginTransaction is matched
                    // before the exception is mapped to a communication error.
                    endTransaction();
                    Logger.error("getPrinterId Error " + ex.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                if (rv != 1)
                    return -1;
                rv = ByteUtils.toUnsigned(printerId[0]);
                if (rv == 0xff)
                    rv = getPrinterIdFF();
            }

            return rv;
        }
        // Only the UDP branch reaches this, when its query got a null or empty reply.
        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
    }

    @Override
    public int getPrinterStatus() throws CustomException {
        byte printerStatus[] = new byte[1024];
        int rv;

        if ((socket==null) || (socket.isConnected()==false))
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);

        prepareIo();
        synchronized (printLock) {

            try {
                beginTransaction();
                write(ByteUtils.toBytes(PrinterCommands.CMD_PROBE_ID));
                write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_53));
                rv = readResponse(printerStatus);
                endTransaction();

                if (rv != 1) {
                    if (rv == 2) {
                        rv = ByteUtils.toUnsigned(printerStatus[1]);
                        rv |= ByteUtils.toUnsigned(printerStatus[0]) << 8;
                        return rv;
                    }
                    return -1;
                }

                return ByteUtils.toUnsigned(printerStatus[0]);

            } catch (Exception ex) {
                endTransaction();
                Logger.error("getPrinterId Error " + ex.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }
    }

    /**
     * Each query binds the fixed local UDP port, so it holds udpLock, shared by every connection,
     * before the instance.
     */
    public byte[] queryUdp(int cmdType[]) {
        synchronized (udpLock) {
            return exchangeUdp(cmdType);
        }
    }

    /**
     * Copies cmdType[0] into slot 18 of the fixed query template, binds UDP_QUERY_PORT, sends to
     * host and waits up to timeoutMs for one datagram. It returns null on a bind, send or receive
     * failure, on a timeout, or on a reply that is empty, too short or not starting with
     * respfilter. Otherwise it returns the bytes after the 18-byte header, without the last byte:
     * a 23-byte reply yields bytes 18 to 21, four bytes.
     */
    public synchronized byte[] exchangeUdp(int cmdType[])
    {
        int[] query = {0x3c, 0x43, 0x45, 0x3e, 0x3c, 0x53, 0x54, 0x53, 0x4d, 0x4f, 0x51, 0x3e, 0x3c,
                        0x43, 0x4d, 0x44, 0x3e, 0x3c, 0x00, 0x3e};
        byte response[], respfilter[] = {0x3c, 0x43, 0x45, 0x3e, 0x3c, 0x53, 0x54, 0x53, 0x4d, 0x4f, 0x41, 0x3e,
                                    0x3c, 0x43, 0x4d, 0x44, 0x3e, 0x3c};
        DatagramSocket udpSocket;
        int status;

        response = new byte[1024];
        // Only the first element of cmdType is used; any further elements are ignored.
        query[18] = cmdType[0];

        // Send Query
        try {
            // If another socket already holds this local port, the bind throws and the query
            // returns null.
            udpSocket = new DatagramSocket(UDP_QUERY_PORT);
            udpSocket.setReuseAddress(true);
            udpSocket.setSoTimeout(timeoutMs);
        } catch (Exception e) {
            return null;
        }

        try {
            udpSocket.send(new DatagramPacket(ByteUtils.toBytes(query), query.length, InetAddress.getByName(this.host), UDP_QUERY_PORT));
        } catch (Exception e) {
            udpSocket.close();
            return null;
        }

        // Receive Response
        try {
            DatagramPacket packet = new DatagramPacket(response, response.length);
            udpSocket.receive(packet);
            status = packet.getLength();
        } catch (Exception e) {
            udpSocket.close();
            return null;
        }

        udpSocket.close();

        // Check data Response
        if (status == 0)
            return null;

        // The header is 18 bytes, so a reply of 19 bytes or fewer is rejected; the smallest
        // accepted reply, 20 bytes, yields a one-byte payload.
        if (status <= (respfilter.length + 1))
            return null;

        // indexOf must return 0, meaning the reply text begins with the header, and not just
        // contains it somewhere.
        if (ByteUtils.toAscii(response, status).indexOf(ByteUtils.toAscii(respfilter, respfilter.length)) != 0)
            return null;

        // payload between the response header and the last byte
        return Arrays.copyOfRange(response, respfilter.length, status - 1);
    }

    @Override
    synchronized public void write(byte[] data) throws CustomException {
        // Buffered data is only queued, and lastActivityTime is not updated, so it does not delay a
        // keep-alive.
        if (transactionMode) {
            Logger.info(data.length + " Bytes will be add to TransactionPrint Buffer");
            addToTransaction(data);
        } else {
            try {
                lastActivityTime = System.currentTimeMillis();
                output.write(data);
                output.flush();
            } catch (Exception e) {
                // a dropped link or a closed connection (no output) is a write error
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }
    }

    @Override
    public byte[] sendAndRead(byte[] cmdBytes, int rxSize) throws CustomException {
        byte[] rv = null;
        int rxbytes;
        int i;
        if ((rxSize < 1) || (rxSize > 1024)) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
        prepareIo();
        beginTransaction();
        try{
            write(cmdBytes);
            // endTransaction closes the write phase before reading. It also runs when the write throws,
            // and the exception is then rethrown.
            endTransaction();
        }
        catch (Exception e)
        {
            endTransaction();
            throw e;
        }
        byte[] resp = readBytes(rxSize);
        if (resp!=null) {
            rxbytes=resp.length;
        } else rxbytes=0;
        // If nothing was read, the result is null rather than an empty array.
        if (rxbytes!=0) {
            rv = new byte[rxbytes];
            for (i=0; i<rxbytes; i++)
                rv[i] = resp[i];
        }
        return rv;
    }

    /**
     * Returns a 16-bit value read big-endian from two reply bytes, for example 0x03, 0xE8 gives
     * 1000. UDP uses CMD_BANG and TCP uses CMD_PRINTER_ID_FF, and any reply length other than two
     * returns -1.
     */
    public final int getPrinterIdFF() throws CustomException {
        byte[] printerIdFF = new byte[1024];
        int rxbytes;
        int rv;

        if ((socket==null) || (socket.isConnected()==false))
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);

        if (supportsInterfaceQuery()) {
            synchronized (udpLock) {
                byte[] tmp_respBytes = queryUdp(PrinterCommands.CMD_BANG);
                if ((tmp_respBytes!=null) && (tmp_respBytes.length > 0)) {
                    if (tmp_respBytes.length != 2)
                        return -1;
                    rv = ByteUtils.toUnsigned(tmp_respBytes[1]);
                    rv |= ByteUtils.toUnsigned(tmp_respBytes[0]) << 8;
                    return rv;
                }
            }
        } else {
            prepareIo();
            synchronized (printLock) {
                try {
                    beginTransaction();
                    write(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_FF));
                    rxbytes = readResponse(printerIdFF);
                    endTransaction();
                    if (rxbytes != 2)
                        return -1;
                    rv = ByteUtils.toUnsigned(printerIdFF[1]);
                    rv |= ByteUtils.toUnsigned(printerIdFF[0]) << 8;
                    return rv;
                } catch (Exception ex) {
                    endTransaction();
                    Logger.error("getPrinterIdFF Error " + ex.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
            }
        }
        // Only the UDP branch reaches this, when its query got a null or empty reply.
        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
    }

    /**
     * A thread that runs discoverLoop and keeps its failure in error instead of throwing, so the
     * caller can read it after join.
     */
    public static class DiscoveryTask extends Thread {

        public int responderCount = 0;
        public CustomException error = null;

        @Override
        public void run() {
            try {
                discoverLoop();
            } catch (CustomException e) {
                error = e;
            }
        }

        public CustomException getError() {
            return error;
        }

        /**
         * Binds both discovery ports, then repeats rounds until discoveryTimeoutMs has passed.
         * Each round sends the request and reads replies until a 200 ms receive timeout, then
         * sleeps 300 ms, so rounds start about every half second plus send time. Up to 128
         * distinct addresses are kept, and any beyond that are dropped.
         */
        public void discoverLoop() throws CustomException {
            String[] hosts = new String[128];
            DatagramSocket sendSocket = null, recvSocket;
            long startTime, currentTime;
            int attempts;
            byte[] data = new byte[1024];
            String req = CE_TAG + ZERO_ID_TAG;

            try {
                sendSocket = new DatagramSocket(DISCOVERY_SEND_PORT);
                sendSocket.setReuseAddress(true);
                sendSocket.setBroadcast(true);

                recvSocket = new DatagramSocket(DISCOVERY_RECEIVE_PORT);
                recvSocket.setSoTimeout(200);
            } catch (Exception e) {
                if (sendSocket != null)
                    sendSocket.close();
                error = new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Socket Creation Error");
                return;
            }

            startTime = System.currentTimeMillis();
            attempts = 0;
            while (true) {
                currentTime = System.currentTimeMillis();
                // Apart from too many send failures, this timeout check is the only exit. It
                // closes both sockets and publishes either null or an array trimmed to the number
                // of responders.
                if ((startTime + discoveryTimeoutMs) < currentTime) {
                    recvSocket.close();
                    sendSocket.close();
                    if (responderCount == 0) {
                        discoveredHosts = null;
                        return;
                    }
                    discoveredHosts = new String[responderCount];
                    for (int i = 0; i < responderCount; i++)
                        discoveredHosts[i] = hosts[i];
                    return;
                }

                try {
                    // Each round sends to the set discovery address, or else to the global
                    // broadcast and, if one is found, to the local interface broadcast.
                    if (PrinterSettings.discoveryAddress != null) {
                        // With a discoveryAddress set, only that address receives the request and
                        // no broadcast is sent.
                        sendSocket.send(new DatagramPacket(req.getBytes(), req.length(), InetAddress.getByName(PrinterSettings.discoveryAddress), DISCOVERY_SEND_PORT));
                    } else {
                        final InetAddress broadcast = InetAddress.getByName("255.255.255.255");
                        InetAddress mine = null;
                        try { mine = findBroadcastAddress(); }
                        catch (Exception e) { mine = null; }
                        if (broadcast != null)
                            sendSocket.send(new DatagramPacket(req.getBytes(), req.length(), broadcast, DISCOVERY_SEND_PORT));
                        if (mine != null)
                            sendSocket.send(new DatagramPacket(req.getBytes(), req.length(), mine, DISCOVERY_SEND_PORT));
                    }
                } catch (Exception e) {
                    // After a failed send, the task sleeps 1200 ms and then restarts the clock, so
                    // each failure extends discovery by a full timeout: with 3000 ms and one
                    // failure, the run lasts at least 1200 + 3000 ms.
                    attempts++;
                    Logger.error("Send UDP error: Try " + attempts + " of " + MAX_SEND_ATTEMPTS + " Error:" + e.toString());
                    if (attempts >= MAX_SEND_ATTEMPTS) {
                        recvSocket.close();
                        sendSocket.close();
                        error = new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Send UDP message Error");
                        return;
                    }
                    // if an error happens in sending message, next time the we have to wait a bit more
                    try {
                        Thread.sleep(1200);
                    } catch (Exception f) {
                    }
                    startTime = System.currentTimeMillis();
                }

                // receive all the responses that are currently in the queue
                while (true) {
                    try {
                        // Only an exception ends this inner loop, normally the 200 ms receive
                        // timeout once the queue is empty. A reply without both tags is skipped
                        // and reading continues.
                        DatagramPacket packet = new DatagramPacket(data, 1024);
                        recvSocket.receive(packet);
                        String response = ByteUtils.toAscii(data, packet.getLength());

                        if (response.indexOf(CE_TAG) == -1)
                            continue;
                        if (response.indexOf(MAC_TAG) == -1)
                            continue;
                        // For an address with no host name, toString gives "/" followed by the
                        // literal, so removing "/" leaves the bare IP text used for the duplicate
                        // check.
                        String responseIP = packet.getAddress().toString().replace("/", "");
                        Boolean ip_in = false;
                        for (int i = 0; i < responderCount; i++) {
                            if (responseIP.compareTo(hosts[i]) == 0) {
                                ip_in = true;
                                break;
                            }
                        }
                        // The same IP replying in several rounds is stored only once, and the list
                        // stops growing at 128 entries.
                        if ((ip_in == false) && (responderCount < hosts.length))
                            hosts[responderCount++] = responseIP;
                    } catch (Exception e) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception f) {
                        }
                        break;
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public final InetAddress findBroadcastAddress() {

            InetAddress broadcastMine = null;
            NetworkInterface iface = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                return null;

            try {
                final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while ( (broadcastMine==null) && (interfaces.hasMoreElements()) ) {

                    iface = interfaces.nextElement();
                    String name = iface.getName();

                    if (name.contains("wlan0") || name.contains("eth0")) {
                        for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
                            broadcastMine = interfaceAddress.getBroadcast();
                            if (broadcastMine != null)
                                break;
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

            return broadcastMine;
        }
    }
}

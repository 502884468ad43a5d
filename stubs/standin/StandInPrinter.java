/*
 * Stand-in for a receipt printer with a ticket scanner: a plain program that answers the library's
 * queries the way the library reads the answers and keeps every byte it receives. It is not the
 * printer's firmware and prints nothing. JDK classes only.
 *
 * Run: java stubs/standin/StandInPrinter.java [--id 0x237] [--port 9100] [--status 00000000]
 *                                             [--out received.bin] [--udp]
 *   --id      model id reported to GS I 1 / GS I 0xFF
 *   --status  the four printer status bytes in hex, byte 0 first (byte 0 bit 0: no paper)
 *   --out     file that keeps everything received
 *   --udp     also answer the UDP query port 15002 and discovery on 15000 (only where the library
 *             runs on another host: on one host the library binds those ports itself)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInPrinter {

    public static final int ACK = 0x06;
    public static final int NAK = 0x15;

    // what the printer reports
    public int id = 0x237;
    public int deviceCode = 0x01;
    public String firmware = "1.00";
    public byte[] status = new byte[4];
    public int sprintStatus = 0x00;
    public int features = 0x00;
    public int printWidth = 576;

    // the scanner
    public byte[] scannerStatus = new byte[4];
    public int imageId = 0;
    public byte[] image = new byte[0];
    public byte[] veriprintImage = new byte[0];
    public byte[] barcode = new byte[0];
    public byte[] card = new byte[0];
    public int hwThreshold = 100;
    public int swThreshold = 120;
    public int verifyReply = ACK;
    public int programReply = ACK;
    public int flashReply = ACK;

    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final List<Integer> controlRequests = new ArrayList<>();
    public OutputStream replies;
    public OutputStream keep;

    public ServerSocket server;
    public Socket client;

    // the command being read
    public final byte[] window = new byte[8];
    public int need = 0;
    public ByteArrayOutputStream argument = new ByteArrayOutputStream();
    public int pending = -1;

    public static final int[][] COMMANDS = {
            {0x1d, 0x49, 0x01}, {0x1d, 0x49, 0xff}, {0x1d, 0x49, 0x35}, {0x1d, 0x49, 0x03},
            {0x1b, 0x76}, {0x10, 0x04, 0x14}, {0x1c, 0xdd, 0x01, 0xff, 0x00}, {0x1c, 0x49, 0x31},
            {0x10, 0x01, 0x01}, {0x1f, 0x6a}, {0x1f, 0x62}, {0x1f, 0x42}, {0x1f, 0x6f, 0xff},
            {0x1f, 0x4f, 0xff}, {0x1f, 0x55}, {0x1f, 0x47, 0x00}, {0x1f, 0x68, 0x52},
            {0x1f, 0x73, 0x52}, {0x1f, 0x68, 0x57}, {0x1f, 0x73, 0x57}, {0x1f, 0xe0},
            {0x1f, 0xe3}, {0x1f, 0x6b, 0x45}, {0x1f, 0x6b, 0x49},
    };

    /**
     * Takes bytes the library sent, answering the queries among them.
     */
    public synchronized void accept(byte[] data, int length) throws IOException {
        for (int i = 0; i < length; i++)
            accept(data[i] & 0xFF);
        if (keep != null)
            keep.write(data, 0, length);
    }

    public void accept(int b) throws IOException {
        received.write(b);
        if (need > 0) {
            argument.write(b);
            if (--need == 0) {
                int c = pending;
                pending = -1;
                answer(c, argument.toByteArray());
            }
            return;
        }
        System.arraycopy(window, 1, window, 0, window.length - 1);
        window[window.length - 1] = (byte) b;
        for (int c = 0; c < COMMANDS.length; c++) {
            if (endsWith(COMMANDS[c])) {
                Arrays.fill(window, (byte) 0);
                argument = new ByteArrayOutputStream();
                answer(c, new byte[0]);
                return;
            }
        }
    }

    public boolean endsWith(int[] command) {
        int start = window.length - command.length;
        for (int i = 0; i < command.length; i++) {
            if ((window[start + i] & 0xFF) != command[i])
                return false;
        }
        return true;
    }

    /**
     * Answers command c (an index into COMMANDS) once its argument bytes are in.
     */
    public void answer(int c, byte[] arg) throws IOException {
        switch (c) {
            case 0: reply(id > 254 ? 0xFF : id); break;
            case 1: reply(id >> 8, id); break;
            case 2: reply(deviceCode); break;
            case 3: reply(firmware.getBytes(StandardCharsets.US_ASCII)); break;
            case 4: reply(sprintStatus); break;
            case 5: reply(statusReply()); break;
            case 6: reply(features); break;
            case 7: reply(ACK, printWidth >> 8, printWidth); break;
            case 8: reply(0x10, 0x0F, scannerStatus[0], scannerStatus[1], scannerStatus[2], scannerStatus[3]); break;
            case 9: reply(imageId, imageId >> 8); break;
            case 10: if (arg.length == 0) collect(c, 1); else reply(size(image)); break;
            case 11: if (arg.length == 0) collect(c, 1); else reply(image); break;
            case 12: reply(size(veriprintImage)); break;
            case 13: reply(veriprintImage); break;
            case 14:
                reply(ACK, barcode.length);
                reply(barcode);
                break;
            case 15: reply(card); break;
            case 16: reply(hwThreshold); break;
            case 17: reply(swThreshold); break;
            case 18: if (arg.length == 0) collect(c, 1); else hwThreshold = arg[0] & 0xFF; break;
            case 19: if (arg.length == 0) collect(c, 1); else swThreshold = arg[0] & 0xFF; break;
            case 20:
                // size (3 bytes, little-endian), then the file
                int fileSize = arg.length == 3 ? (arg[0] & 0xFF) | (arg[1] & 0xFF) << 8 | (arg[2] & 0xFF) << 16 : 0;
                if (arg.length == 0) collect(c, 3);
                else if (fileSize > 0) collect(c, fileSize);
                else reply(programReply);
                break;
            case 21: reply(flashReply); break;
            default:
                // print and verify: length byte, then the data
                if (arg.length == 0) collect(c, 1);
                else if (arg.length == 1 && arg[0] != 0) collect(c, arg[0] & 0xFF);
                else reply(verifyReply);
        }
    }

    /**
     * Reads count more bytes into the argument of command c before answering it again.
     */
    public void collect(int c, int count) {
        pending = c;
        need = count;
    }

    public byte[] statusReply() {
        return new byte[]{0x10, 0x0F, status[0], status[1], status[2], status[3]};
    }

    public static byte[] size(byte[] data) {
        int n = data.length;
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    public void reply(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        reply(bytes);
    }

    /**
     * Sends bytes to the library, as answers or unasked.
     */
    public void reply(byte[] bytes) throws IOException {
        if (replies != null && bytes.length > 0) {
            replies.write(bytes);
            replies.flush();
        }
    }

    /**
     * The payload of a second-interface request (USB vendor control request or UDP query).
     */
    public synchronized byte[] query(int request) {
        controlRequests.add(request);
        switch (request) {
            case 0x01: return "C.E.".getBytes(StandardCharsets.US_ASCII);
            case 0x20: return new byte[]{(byte) (id > 254 ? 0xFF : id)};
            case 0x21: return new byte[]{(byte) (id >> 8), (byte) id};
            case 0x25: return firmware.getBytes(StandardCharsets.US_ASCII);
            case 0x10: return statusReply();
            case 0xA0: case 0xA1: return new byte[]{ACK};
            default: return null;
        }
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clearReceived() {
        received.reset();
    }

    /**
     * Serves TCP on port (0: a free one) of the loopback address host, one client at a time, and
     * returns the port.
     */
    public int listen(String host, int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName(host));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    client = s;
                    serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // the client left or the server closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * Reads the library's bytes from in and answers on out until in ends.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        replies = out;
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            accept(buffer, n);
    }

    public void close() throws IOException {
        if (server != null)
            server.close();
        if (client != null)
            client.close();
    }

    /**
     * UDP 15002: "<CE><STSMOQ><CMD><" c ">" is answered "<CE><STSMOA><CMD><" payload ">".
     * UDP 15000: "<CE><0000>" is answered on the sender's port 15001 with its tags and a MAC.
     */
    public void serveUdp() throws IOException {
        DatagramSocket queries = new DatagramSocket(15002);
        DatagramSocket discovery = new DatagramSocket(15000);
        Thread q = new Thread(() -> udpLoop(queries, true));
        Thread d = new Thread(() -> udpLoop(discovery, false));
        q.setDaemon(true);
        d.setDaemon(true);
        q.start();
        d.start();
    }

    public void udpLoop(DatagramSocket socket, boolean queries) {
        byte[] buffer = new byte[1024];
        String head = "<CE><STSMOQ><CMD><";
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                int port = packet.getPort();
                if (queries && text.startsWith(head) && text.length() > head.length()) {
                    byte[] payload = query(text.charAt(head.length()));
                    if (payload == null)
                        continue;
                    answer.write("<CE><STSMOA><CMD><".getBytes(StandardCharsets.US_ASCII));
                    answer.write(payload);
                    answer.write('>');
                } else if (!queries && text.startsWith("<CE><0000>")) {
                    // Discovery always reports this fixed MAC, where a networked printer reports
                    // the address of its own interface.
                    answer.write(("<CE><ID>" + id + "<MAC>00:00:00:00:00:01\r\n").getBytes(StandardCharsets.US_ASCII));
                    port = 15001;
                } else {
                    continue;
                }
                socket.send(new DatagramPacket(answer.toByteArray(), answer.size(), packet.getAddress(), port));
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInPrinter printer = new StandInPrinter();
        int port = 9100;
        boolean udp = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--id": printer.id = Integer.decode(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--status":
                    for (int b = 0; b < 4; b++)
                        printer.status[b] = (byte) Integer.parseInt(args[i + 1].substring(2 * b, 2 * b + 2), 16);
                    i++;
                    break;
                case "--out": printer.keep = new FileOutputStream(args[++i]); break;
                case "--udp": udp = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (udp)
            printer.serveUdp();
        printer.listen("0.0.0.0", port);
        System.out.println("stand-in printer id 0x" + Integer.toHexString(printer.id) + " on port " + port);
        Thread.currentThread().join();
    }
}

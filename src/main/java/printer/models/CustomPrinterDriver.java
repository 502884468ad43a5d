/*
 * Drives a printer, optionally fitted with a scanner, by turning printer API calls into command
 * bytes written to the BasePrinter in channel and reading its replies. Status, firmware, reset and
 * queue-clear requests use a USB control read or a UDP query when the channel supports interface
 * queries, and otherwise send an in-band command answered through readBytes. Text, image and
 * barcode printing share one flow: check the channel and printer, call onBeforePrint, write the
 * data, then optionally poll readStatus until printing ends. Scanner calls are gated by
 * scannerAvailable. Veriprint and void calls read features, which starts null and is filled by
 * loadFeatures.
 */
package printer.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.charset.CharFontSize;
import app.charset.CodePageTables;
import app.charset.TextCommandBuilder;
import app.charset.TextEncoder;
import logging.Logger;
import app.printer.net.BasePrinter;
import app.printer.net.EthernetPrinterConnection;
import app.printer.net.PrinterCommands;
import app.printer.net.UsbPrinter;
import app.raster.ImagePrinter;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import app.util.PrinterFeatures;
import app.util.PrinterSettings;
import barcode.Barcode2DEncoder;
import barcode.BarcodeEncoder;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;
import it.custom.printer.api.android.PrinterStatus;
import it.custom.printer.api.android.ScannerCardData;
import it.custom.printer.api.android.ScannerImage;
import it.custom.printer.api.android.ScannerStatus;
import it.custom.printer.api.android.nat.nativef;

/**
 * Base implementation of the CustomPrinter methods.
 */
public abstract class CustomPrinterDriver extends CustomPrinter {

    /**
     * Returned unchanged by getAPIVersion; nothing else in the class reads it.
     */
    public static final String API_VERSION="3.06";

    /**
     * Every command and reply passes through this connection. Most methods call it without a null
     * check, so it must be set before they run. getCommPortType and the print paths test it first
     * and throw ERR_PRINTERNOTCONNECTED instead.
     */
    public BasePrinter channel = null;
    /**
     * Read by getPrinterName and by printTextData, which calls contains on it, so it must be set
     * before any text is printed.
     */
    public String printerName;
    /**
     * Width limit used by the print paths. setPageWidth accepts 1..4200, printTextData checks trim
     * and max against it, printBarcodeData checks encoded bytes × 8 against it, and images receive
     * it as their maximum width.
     */
    public int pageWidth;
    /**
     * Passed to every ImagePrinter call. The print paths that wait for completion also use it for
     * the polling threshold of resolution × 1.5.
     */
    public int resolution;
    /**
     * Maximum image width used only by scannerVoidTicket and scannerVoidBarcode, in place of
     * pageWidth.
     */
    public int ticketWidth;
    /**
     * Compression setting forwarded to every ImagePrinter call in the class.
     */
    public ImagePrinter.Compression renderOptions;
    /**
     * Forwarded to every ImagePrinter call, including the HRI text and 2D barcode images.
     */
    public boolean invertImage;

    /**
     * Font used by printText(String) and printTextLF(String). The overloads that take a font store
     * it here only after printTextData returns, so a failed print leaves the previous font in
     * place.
     */
    public PrinterFont font = new PrinterFont();

    /**
     * Code page table handed to TextEncoder.encode by every text print.
     */
    public CodePageTables.CodePage[] codepages = CodePageTables.getEntries();

    /**
     * Time of the last fresh printer status read. Because it starts at 0, the elapsed time on the
     * first call is far above 500 ms, so the first status request always reaches the device.
     */
    public long statusTimestamp = 0;
    /**
     * Four status bytes from the last fresh read. The cached branch returns this array itself
     * rather than a copy, so a caller that changes it also changes the cache.
     */
    public byte []lastStatus = new byte[4];
    /**
     * Scanner counterpart of statusTimestamp, with the same 500 ms window and the same first-call
     * behaviour.
     */
    public long scannerStatusTimestamp = 0;
    /**
     * Scanner counterpart of lastStatus, returned as the same array on cache hits.
     */
    public byte []lastScannerStatus = new byte[4];


    /**
     * Null until loadFeatures runs. isVeriprintAvailable catches the resulting exception, but
     * setScannerFeeder, scannerGetImageVeriprint, the scanner verify calls and the void calls read
     * it directly, so loadFeatures must run first.
     */
    public PrinterFeatures features = null;
    /**
     * printBarcodeAndVerify accepts a barcode type only if it is listed here. While the array is
     * null, that method throws ERR_UNSUPPORTEDFUNCTION for every type.
     */
    public int [] supportedBarcodes = null;

    /**
     * Model number stored by the constructor; -1 until then.
     */
    public int printerModel=-1;
    public int deviceCode=-1;
    /**
     * Gates loadFeatures. When false, the printer is never asked and features becomes an empty
     * PrinterFeatures.
     */
    public boolean supportsGetFeatures=false;
    /**
     * Gates loadPrintWidth. When false, the caller's default width is returned without a query.
     */
    public boolean supportsGetWidth=false;
    /**
     * Checked first by the print and paper-handling methods, which log a warning and throw
     * ERR_UNSUPPORTEDFUNCTION when it is false. isPrintAvailable reports it.
     */
    public boolean supportsPrinterFunctions=true;
    /**
     * Gates the scanner status, image, card, barcode, threshold, void and ticket programming
     * calls. Each of them throws ERR_UNSUPPORTEDFUNCTION when it is false.
     */
    public boolean scannerAvailable=false;
    /**
     * Set by ignoreWhiteImages and passed only by printBitmapData. The barcode image paths pass
     * false instead.
     */
    public boolean ignoreWhite=false;
    /**
     * Black-and-white conversion mode set by setGrModeToBlackWhite and used only by
     * printBitmapData. The barcode paths pass their own mode values.
     */
    public int grMode=0;
    /**
     * Thresholds paired with grMode. In threshold mode it holds exactly one value in 0..255. In
     * dithering mode it may be anything, null included.
     */
    public int []grThresholds=null;
    /**
     * Forwarded to every ImagePrinter call.
     */
    public boolean compressImages=true;
    /**
     * Set by setPageModeToRoll and forwarded to every ImagePrinter call.
     */
    public boolean pageModeRoll=false;

    /**
     * When true and the native library is loaded, printTextData may hand TextEncoder a native font
     * width and height for font types 5..8.
     */
    public boolean nativeFontWidth=false;
    /**
     * Forwarded to TextEncoder.encode on every text print.
     */
    public boolean compactText=false;

    /**
     * Stores only the model and the channel. Name, widths, resolution, features and the capability
     * flags keep their defaults until a subclass or caller sets them.
     */
    public CustomPrinterDriver(int model, BasePrinter channel)
    {
        printerModel=model;
        this.channel=channel;
    }

    /**
     * Last mode accepted by transactionPrint, 1 (stop) initially. The actual buffering is switched
     * on the channel; this field only records the choice.
     */
    public int transactionMode = 1;




    /**
     * Delegates to the channel without a null check, unlike getCommPortType.
     */
    @Override
    public void close() throws CustomException {
        channel.close();
    }

    /**
     * The connection type reported here is the same value the status and reset methods compare
     * with COMMTYPE_USB and COMMTYPE_ETHERNET to choose their query path.
     */
    @Override
    public int getCommPortType() throws CustomException {
        if (channel!=null)
            return channel.getConnectionType();
        throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
    }

    @Override
    public boolean isPrintAvailable() {
        return supportsPrinterFunctions;
    }

    @Override
    public boolean isScannerAvailable() {
        return scannerAvailable;
    }

    /**
     * Makes up to five attempts. Each readFeatures call waits for 500 ms of silence before giving
     * up, so a printer that never answers costs about 2.5 s. On every path features ends non-null,
     * falling back to an empty PrinterFeatures.
     */
    public void loadFeatures() {
        if (!supportsGetFeatures) {
            Logger.info("This printer doesn't supports GET PRINTER FEATURES...");
            features = new PrinterFeatures();
            return;
        }
        int i;
        // Any exception from readFeatures, whether a communication error, a write failure or a
        // parse failure, only moves on to the next attempt.
        for (i=0;i<5;i++) {
            try {
                features = readFeatures();
                Logger.info("GET PRINTER FEATURES... OK");
                return;
            } catch (Exception e) {
                // continue

            }
        }
        Logger.info("GET PRINTER FEATURES... FAILS");
        features = new PrinterFeatures();
    }

    /**
     * Returns the head width read by readPrintWidth, or defLength when the query is unsupported or
     * all five attempts throw. For example, with defLength 576 and no reply, five timeouts pass
     * and 576 comes back.
     */
    public int loadPrintWidth(int defLength) {
        int i;
        if (!supportsGetWidth)
        {
            Logger.info("This printer doesn't supports GET PRINT WIDTH so use the default value " + defLength);
            return defLength;
        }
        for (i=0;i<5;i++) {
            try {
                int r =readPrintWidth();
                Logger.info("GET PRINT WIDTH... OK");
                return r;
            } catch (Exception e) {
                // continue
            }
        }
        Logger.info("GET PRINT WIDTH... FAILS");
        return defLength;
    }



    /**
     * If features is still null, the NullPointerException lands in the catch, a warning is logged
     * and false is returned, as for a printer without veriprint.
     */
    @Override
    public boolean isVeriprintAvailable() {
        try {
            if (features.veriprintAvailable) return true;
            Logger.warn("No veriprint Found...");
            return false;
        }catch (Exception e)
        {
            Logger.warn("Error during Get Printer Features...");
            return false;
        }
    }

    /**
     * A ready channel counts as online with no query. Otherwise one full status read decides.
     * Because getPrinterFullStatus serves bytes cached less than 500 ms ago, a check right after
     * another status read does not reach the printer.
     */
    @Override
    public boolean isPrinterOnline() throws CustomException {

        if (channel.isReady()) return  true;

        PrinterStatus s;
        try {
            s = getPrinterFullStatus();
            if (s!=null) return true;
        } catch(CustomException e)
        {
             // No
        }

        // The 100 ms pause happens only on the offline result, so repeated offline checks are
        // spaced at least that far apart.
        try {
            Thread.sleep(100);
        } catch (Exception e) { /* */ }

        return false;

    }

    @Override
    public String getAPIVersion() throws CustomException {
        return API_VERSION;
    }

    @Override
    public String getFirmwareVersion() throws CustomException {
        // On USB or Ethernet with interface queries, a missing reply or one that is not 4 bytes
        // throws at once without trying the in-band command. Other connection types fall through
        // to it.
        if (channel.supportsInterfaceQuery()) {
            if (channel.getConnectionType() == COMMTYPE_USB) {
                byte[] rsp = ((UsbPrinter)channel).controlRead(PrinterCommands.CMD_QUERY_TYPE_25);
                if (rsp != null && rsp.length == 4)
                    return new String(rsp);
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            } else if (channel.getConnectionType() == COMMTYPE_ETHERNET) {
                byte[] rsp = ((EthernetPrinterConnection)channel).queryUdp(PrinterCommands.CMD_PERCENT);
                if (rsp != null && rsp.length == 4) return new String(rsp);
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }

        // The 4 reply bytes become the version string through new String with the platform default
        // charset. A reply that readBytes returns non-null is used whatever its length.
        clearReadBuffer();
        byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_3), 4);
        if (rsp == null)
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        return new String(rsp);
    }

    @Override
    public int getPrinterId() throws CustomException {
        // As in the other query methods here, the read buffer is cleared before the request goes
        // out.
        clearReadBuffer();
        return channel.getPrinterId();
    }

    /**
     * Returns whatever channel.getPrinterStatus yields, after clearing the read buffer.
     */
    public int readDeviceCode() throws CustomException {
        clearReadBuffer();
        return channel.getPrinterStatus();
    }

    /**
     * Returns the four status bytes from a reply of 6 bytes that starts 16, 15. For example, a
     * reply of 10 0F 01 02 03 04 gives 01 02 03 04. Each fresh read stores the bytes and the time
     * in lastStatus and statusTimestamp for the 500 ms cache.
     */
    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException {
        // Hex dump for the log, built up by whichever branch runs.
        String buf = "";
        // A status read less than 500 ms ago is returned from the cache
        if ((System.currentTimeMillis() - (statusTimestamp)) < 500) {
            int i;
            for (i=0;i<4;i++)
                buf += " " + ByteUtils.toHexByte(lastStatus[i]);
            Logger.info("Status(F) :" + buf);
            return lastStatus;
        }

        // The USB and Ethernet branches differ only in how the 6-byte reply is fetched. Both throw
        // on a bad reply instead of falling back to the in-band command.
        if (channel.supportsInterfaceQuery()) {
            if (channel.getConnectionType() == COMMTYPE_USB) {
                byte[] rsp = ((UsbPrinter)channel).controlRead(PrinterCommands.CMD_QUERY_TYPE_10);
                int i;
                if (rsp== null || rsp.length != 6)
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

                // Bytes 16 and 15 form the expected reply header. Any other pair is logged in full
                // and treated as a communication error.
                if (rsp[0] != 16 || rsp[1] != 15) {
                    for (i=0;i<6;i++)
                        buf += " " + ByteUtils.toHexByte(rsp[i]);
                    Logger.info("Wrong Status buffer returned :" + buf);
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                byte[] rspS = new byte[4];
                // Bytes 2..5 are the status proper and go to a new array. The copy into lastStatus
                // keeps the returned array and the cache separate.
                System.arraycopy(rsp,2, rspS, 0, 4);
                for (i=0;i<4;i++)
                    buf += " " + ByteUtils.toHexByte(rspS[i]);
                Logger.info("Status :" + buf);
                statusTimestamp = System.currentTimeMillis();
                System.arraycopy(rspS, 0, lastStatus, 0, 4);
                return rspS;
            } else if (channel.getConnectionType() == COMMTYPE_ETHERNET) {
                byte[] rsp = ((EthernetPrinterConnection)channel).queryUdp(PrinterCommands.CMD_DLE);
                int i;
                if (rsp== null || rsp.length != 6)
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

                if (rsp[0] != 16 || rsp[1] != 15) {
                    for (i=0;i<6;i++)
                        buf += " " + ByteUtils.toHexByte(rsp[i]);
                    Logger.info("Wrong Status buffer returned :" + buf);
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                byte[] rspS = new byte[4];
                System.arraycopy(rsp,2, rspS, 0, 4);
                for (i=0;i<4;i++)
                    buf += " " + ByteUtils.toHexByte(rspS[i]);
                Logger.info("Status :" + buf);
                statusTimestamp = System.currentTimeMillis();
                System.arraycopy(rspS, 0, lastStatus, 0, 4);
                return rspS;
            }
        }


        // The in-band path runs when interface queries are unsupported or the connection is
        // neither USB nor Ethernet. readBytes sends the status command and waits for 6 bytes.
        clearReadBuffer();
        byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_STATUS_TRANSMIT), 6);

        if (rsp!=null) {
            if (rsp[0] != 16 || rsp[1] != 15) {
                for (int i=0;i<6;i++)
                    buf += " " + ByteUtils.toHexByte(rsp[i]);
                Logger.info("Wrong Status buffer returned :" + buf);
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            byte[] rspS = new byte[4];
            System.arraycopy(rsp,2, rspS, 0, 4);
            for (int i=0;i<4;i++)
                buf += " " + ByteUtils.toHexByte(rspS[i]);
            Logger.info("Status :" + buf);
            statusTimestamp = System.currentTimeMillis();
            System.arraycopy(rspS, 0, lastStatus, 0, 4);
            return rspS;
        }
        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
    }

    /**
     * The 4 bytes, cached or fresh, are packed into a long by ByteUtils.bytesToLong and decoded
     * into PrinterStatus flags. The read buffer is cleared afterwards even when the bytes came
     * from the cache.
     */
    @Override
    public PrinterStatus getPrinterFullStatus() throws CustomException {
        byte[] status = getPrinterFullStatusBuffer();
        clearReadBuffer();
        long st = ByteUtils.bytesToLong(status);
        Logger.info("Status :" + ByteUtils.toHexString(st));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(st);
    }

    @Override
    public long getReadTimeout() throws CustomException {
        return channel.timeoutMs;
    }

    @Override
    public long getWriteTimeout() throws CustomException {
        return channel.writeTimeoutMs;
    }

    /**
     * Accepts 50..30000 inclusive: 49 throws, 50 is stored. The value lives on the channel, and
     * several readers in this class replace it for their loops and put it back afterwards.
     */
    @Override
    public void setReadTimeout(int timeoutMs) throws CustomException {
        if (timeoutMs < 50 || timeoutMs > 30000) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        channel.timeoutMs=timeoutMs;
    }

    /**
     * Same 50..30000 inclusive range as setReadTimeout, stored on the channel's writeTimeoutMs.
     */
    @Override
    public void setWriteTimeout(int timeoutMs) throws CustomException {
        if (timeoutMs < 50 || timeoutMs > 30000) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        channel.writeTimeoutMs=timeoutMs;
    }

    /**
     * Polls readAvailable with no pause until a non-empty chunk arrives or channel.timeoutMs has
     * passed since the call began. Only that first chunk is returned, each byte widened to 0..255,
     * so byte -1 becomes 255. On timeout the result is null rather than an empty array.
     */
    @Override
    public int[] readData() throws CustomException {
        byte [] res;
        // Try to read something
        long timeout_point=System.currentTimeMillis();
        while ((timeout_point +channel.timeoutMs) >= System.currentTimeMillis()) {
            res = channel.readAvailable();
            if (res == null || res.length == 0)
                continue;

            int []res1 = new int[res.length];
            for (int i=0;i<res.length;i++)
                res1[i]=ByteUtils.toUnsigned(res[i]);
            return res1;
        }
        return null;

    }

    /**
     * Delegates to channel.prepareIo, the same call many methods here make directly before a
     * query.
     */
    @Override
    public void clearReadBuffer() throws CustomException {
        channel.prepareIo();
    }

    @Override
    public void writeData(byte[] data) throws CustomException {
        // A null array throws NullPointerException here, before any length check.
        writeData(data, 0, data.length);
    }

    @Override
    public void writeData(int[] data) throws CustomException {
        writeData(data,0, data.length);
    }

    public void writeBytes(byte[] data, int len) throws CustomException {
        writeData(data, 0, len);
    }

    public void writeInts(int[] data, int len) throws CustomException {
        writeData(data, 0, len);
    }

    /**
     * The whole int array is converted to bytes first, then offset and len select from the
     * converted bytes.
     */
    @Override
    public void writeData(int[] data, int offset, int len) throws CustomException {
        writeData(ByteUtils.toBytes(data), offset, len);
    }

    /**
     * Only an end past the array is refused: with 10 bytes, offset 4 and len 6 pass, while len 7
     * throws ERR_WRONGPARAMETERVALUE. The selected range is copied into a new array and sent in a
     * single channel write.
     */
    @Override
    public void writeData(byte[] data, int offset, int len) throws CustomException {
        if (offset+len> data.length) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Number of bytes > buffer size");
        byte []d = new byte[len];
        for (int i=0;i<len;i++)
            d[i]=data[i+offset];
        channel.write(d);
    }

    /**
     * On USB or Ethernet with interface queries, a single-byte reply of 6 counts as acknowledged.
     * The channel is then closed and the method waits 1 s. Any other reply, or any other
     * transport, falls through to the in-band reset command, after which the channel is also
     * closed, with the same 1 s wait.
     */
    @Override
    public void resetHardware() throws CustomException {
        if (channel.supportsInterfaceQuery()) {
            if (channel.getConnectionType() == COMMTYPE_USB) {
                byte[] b = ((UsbPrinter)channel).controlRead(PrinterCommands.CMD_QUERY_TYPE_A0);

                if (b != null && b.length == 1 && b[0] == 6) {
                    channel.close();
                    try {Thread.sleep(1000);} catch(InterruptedException e) {};
                    return;
                }
            } else if (channel.getConnectionType() == COMMTYPE_ETHERNET) {
                byte[] b = ((EthernetPrinterConnection)channel).queryUdp(PrinterCommands.CMD_NBSP);

                if (b != null && b.length == 1 && b[0] == 6) {
                    channel.close();
                    try {Thread.sleep(1000);} catch(InterruptedException e) {};
                    return;
                }
            }
        }
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_H));
        channel.close();
        try {Thread.sleep(1000);} catch(InterruptedException e) {};
    }

    /**
     * Uses the same acknowledge rule as resetHardware, a single byte 6, but keeps the channel
     * open. Without that acknowledgement the in-band clear command is written and no reply is
     * read.
     */
    @Override
    public void clearPrinterQueue() throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        if (channel.supportsInterfaceQuery()) {
            if (channel.getConnectionType() == COMMTYPE_USB) {
                byte[] b = ((UsbPrinter)channel).controlRead(PrinterCommands.CMD_QUERY_TYPE_A1);

                if (b != null && b.length == 1 && b[0] == 6) return;
            } else if (channel.getConnectionType() == COMMTYPE_ETHERNET) {
                byte[] b = ((EthernetPrinterConnection)channel).queryUdp(PrinterCommands.CMD_INV_BANG);

                if (b != null && b.length == 1 && b[0] == 6) return;
            }
        }
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_STATUS_QUERY_23));
    }

    /**
     * Mode 0 clears and starts recording on the channel, 1 stops recording and keeps the recorded
     * bytes, 2 sends them, and 3 discards them. Any other value throws. Mode 2 with nothing
     * recorded throws ERR_SMALL_BUFFER, leaves transactionMode unchanged and leaves the channel
     * recording.
     */
    @Override
    public void transactionPrint(int printMode) throws CustomException {
        switch (printMode) {
            case 2:
                Logger.info("Transaction Print TP_TRANSACTION_PRINT");
                if (channel.availableBytes()==0)
                    throw new CustomException(CustomException.ERR_SMALL_BUFFER);
                Logger.info(channel.availableBytes() + " bytes will be sent to the device...");
                transactionMode = printMode;
                // Recording is switched off before the taken buffer is written, so the write goes
                // through the channel in normal mode.
                channel.setTransactionMode(false);
                byte []dt;
                dt = channel.takeTransactionBuffer();
                channel.write(dt);
                break;
            case 3:
                Logger.info("Transaction Print TP_TRANSACTION_CLEAN");
                channel.resetTransaction();
                transactionMode = printMode;
                break;
            case 1:
                Logger.info("Transaction Print TP_TRANSACTION_STOP");
                transactionMode = printMode;
                channel.setTransactionMode(false);
                break;
            case 0:
                Logger.info("Transaction Print TP_TRANSACTION_REC");
                channel.resetTransaction();
                transactionMode = printMode;
                channel.setTransactionMode(true);
                break;
            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Transaction mode out of range");
        }
        return;
    }

    /**
     * Builds count copies of the first byte of CMD_LF and sends them in one write. For example, 3
     * gives three line-feed bytes, and 0 or a negative count throws before anything is written.
     */
    @Override
    public void feed(int count) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        if (count<=0)
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Number of Feeds must be > 0");
        byte[] data = new byte[count];
        for (int i=0;i<count;i++)
            data[i]=ByteUtils.toByte(PrinterCommands.CMD_LF[0]);
        channel.write(data);
    }

    /**
     * Empty here. Being non-final, it can be overridden. printBitmapData, printTextData,
     * printBarcodeData and printBarcode2DImage call it after their connection checks and before
     * writing any data.
     */
    public void onBeforePrint() throws CustomException {
    }

    /**
     * Throws ERR_UNSUPPORTEDFUNCTION in both branches. The flag only decides whether the
     * printer-functions warning is logged first.
     */
    @Override
    public void cut(int cutType) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Same pattern as cut: in this class it always throws, and the flag only adds a warning.
     */
    @Override
    public void eject(int ejectType) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Same pattern as cut. The timeout argument is not used before the exception.
     */
    @Override
    public void ejectWithTimeout(int ejectType, int timeout) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Same pattern as cut: it always throws ERR_UNSUPPORTEDFUNCTION.
     */
    @Override
    public void present(int presentMM) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Same pattern as cut: it always throws ERR_UNSUPPORTEDFUNCTION.
     */
    @Override
    public void align(int alignType) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);

    }

    /**
     * Same pattern as cut. None of the drawer timing arguments is sent.
     */
    @Override
    public void openCashDrawer(int drawerType, int onTime, int offTime) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);

    }

    /**
     * Returns null here, so printTextData keeps natW and natH at 0 unless a subclass supplies
     * sizes for font types 5..8.
     */
    public CharFontSize findCharFontSize(int charFontType) {
        return null;
    }

    /**
     * Writes the graphic download start or end command. Every image path calls it with true before
     * ImagePrinter and with false after, so the image bytes sit between the two commands.
     */
    public void setProcessing(Boolean on) throws CustomException {

        if (on)
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GRAPHIC_DOWNLOAD_START));
        else
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GRAPHIC_DOWNLOAD_END));
    }

    @Override
    public String getPrinterName() {
        return printerName;
    }

    @Override
    public String getPrinterInfo() {
        return channel.getDeviceInfo();
    }

    @Override
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Accepts 1..4200 inclusive. Text trim and max, barcode widths and image widths are all
     * checked against the new value from then on.
     */
    @Override
    public void setPageWidth(int width) throws CustomException {
        if (width <= 0 || width > 4200)
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        pageWidth = width;
    }

    @Override
    public int getResolution() {
        return resolution;
    }

    /**
     * Forwards the caller's layout arguments together with the field settings resolution,
     * renderOptions, pageWidth and invertImage. The result is that of printBitmapData: false for
     * an all-white image.
     */
    @Override
    public boolean printImage(Bitmap image, int leftAlign, int widthOption, int width) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        if (image == null) {
            Logger.warn("Image null");
            throw new CustomException(CustomException.ERR_WRONGPICTURE);
        }
        return printBitmapData(image, resolution, leftAlign, widthOption, width, renderOptions, pageWidth, invertImage);
    }

    @Override
    public boolean printImage(Bitmap image) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        if (image == null) {
            Logger.warn("Image null");
            throw new CustomException(CustomException.ERR_WRONGPICTURE);
        }
        // Defaults are leftAlign 0, widthOption 1 and width 0.
        return printBitmapData(image, resolution, 0, 1, 0, renderOptions, pageWidth, invertImage);
    }

    @Override
    public void printBarcode(String data, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        // getBytes() encodes with the platform default charset, and length counts the bytes it
        // gives, so a character of several bytes is sent whole.
        byte[] bytes = data.getBytes();
        printBarcodeData(bytes, bytes.length, barcode, hriPosition, align, scaleWidth, scaleHeight);
    }

    @Override
    public void printBarcode(byte[] data, int barCodeLength, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printBarcodeData(data, barCodeLength, barcode, hriPosition, align, scaleWidth, scaleHeight);
    }

    /**
     * The String goes to printBarcode2DImage unchanged, which throws ERR_WRONGPARAMETERVALUE for
     * null.
     */
    @Override
    public void printBarcode2D(String data, int ecc, int align, int width) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printBarcode2DImage(data, ecc, align, width);
    }

    @Override
    public void printBarcode2D(byte[] data, int length, int ecc, int align, int width) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        // The first length bytes are decoded into a String with the platform default charset.
        printBarcode2DImage(new String(data, 0, length), ecc, align, width);
    }

    @Override
    public void ignoreWhiteImages(boolean ignore) throws CustomException {
        ignoreWhite = ignore;
    }

    @Override
    public void setPageModeToRoll(boolean roll) throws CustomException {
        pageModeRoll = roll;
    }

    /**
     * Dithering accepts any thresholds array, null included. Threshold mode needs exactly one
     * value in 0..255; for example {128} passes and {300} throws. Any other mode throws, and a
     * throw leaves grMode and grThresholds unchanged.
     */
    @Override
    public void setGrModeToBlackWhite(int mode, int[] thresholds) throws CustomException {
        if (mode == IMAGE_GRMODE_DITHERING) {
            grMode = mode;
            grThresholds = thresholds;
        } else {
            if (mode != IMAGE_GRMODE_THRESHOLD)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Type not supported");
            if (thresholds == null)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Argument array can't be NULL");
            if (thresholds.length != 1)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Argument array bust be size = 1");
            if (thresholds[0] < 0 || thresholds[0] > 255)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Argument value bust be in the range 0-255");
            grMode = mode;
            grThresholds = thresholds;
        }
    }

    /**
     * Passes trim and max to printTextData, which checks them against pageWidth. The font becomes
     * the default for later calls only after the print succeeds.
     */
    @Override
    public void printText(String text, int trim, int max, PrinterFont font) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, trim, max, font, pageWidth, codepages);
        this.font = font;
    }

    /**
     * A max of -1 means no right limit in printTextData, and trim 0 means no left offset.
     */
    @Override
    public void printText(String text, PrinterFont font) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, 0, -1, font, pageWidth, codepages);
        this.font = font;
    }

    /**
     * Uses the stored default font, which starts as a new PrinterFont and is replaced by the
     * font-taking overloads.
     */
    @Override
    public void printText(String text) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, 0, -1, font, pageWidth, codepages);
    }

    /**
     * After the text, feed(1) sends a single line feed. If printTextData throws, neither the font
     * change nor the feed happens.
     */
    @Override
    public void printTextLF(String text, int trim, int max, PrinterFont font) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, trim, max, font, pageWidth, codepages);
        this.font = font;
        feed(1);
    }

    @Override
    public void printTextLF(String text, PrinterFont font) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, 0, -1, font, pageWidth, codepages);
        this.font = font;
        feed(1);
    }

    /**
     * Prints with the stored font, then feeds one line.
     */
    @Override
    public void printTextLF(String text) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        printTextData(text, 0, -1, font, pageWidth, codepages);
        feed(1);
    }

    /**
     * Same three paths and 16, 15 header check as getPrinterFullStatusBuffer, but it neither reads
     * nor updates the 500 ms cache. The polling loops use it through readStatus, so each poll
     * reaches the printer instead of seeing the same cached bytes.
     */
    public final byte[] readStatusBuffer() throws CustomException {
        String buf = "";
        if (channel.supportsInterfaceQuery()) {
            if (channel.getConnectionType() == COMMTYPE_USB) {
                byte[] rsp = ((UsbPrinter)channel).controlRead(PrinterCommands.CMD_QUERY_TYPE_10);
                int i;
                if (rsp== null || rsp.length != 6)
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

                if (rsp[0] != 16 || rsp[1] != 15) {
                    for (i=0;i<6;i++)
                        buf += " " + ByteUtils.toHexByte(rsp[i]);
                    Logger.info("Wrong Status buffer returned :" + buf);
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                byte[] rspS = new byte[4];
                System.arraycopy(rsp,2, rspS, 0, 4);
                for (i=0;i<4;i++)
                    buf += " " + ByteUtils.toHexByte(rspS[i]);
                Logger.info("Status : " + buf);
                return rspS;
            } else if (channel.getConnectionType() == COMMTYPE_ETHERNET) {
                byte[] rsp = ((EthernetPrinterConnection)channel).queryUdp(PrinterCommands.CMD_DLE);
                int i;
                if (rsp== null || rsp.length != 6)
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

                if (rsp[0] != 16 || rsp[1] != 15) {
                    for (i=0;i<6;i++)
                        buf += " " + ByteUtils.toHexByte(rsp[i]);
                    Logger.info("Wrong Status buffer returned :" + buf);
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                byte[] rspS = new byte[4];
                System.arraycopy(rsp,2, rspS, 0, 4);
                for (i=0;i<4;i++)
                    buf += " " + ByteUtils.toHexByte(rspS[i]);
                Logger.info("Status : " + buf);
                return rspS;
            }
        }

        clearReadBuffer();
        byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_STATUS_TRANSMIT), 6);
        // As on the other paths, only a 6-byte reply starting 16, 15 is a status.
        if (rsp!=null && rsp.length == 6 && rsp[0] == 16 && rsp[1] == 15) {
            byte[] rspS = new byte[4];
            System.arraycopy(rsp,2, rspS, 0, 4);
            for (int i=0;i<4;i++)
                buf += " " + ByteUtils.toHexByte(rspS[i]);
            Logger.info("Status : " + buf);
            return rspS;
        }
        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
    }

    /**
     * Same decoding as getPrinterFullStatus, but over a fresh read every time.
     */
    public final PrinterStatus readStatus() throws CustomException {
        byte[] status = readStatusBuffer();
        clearReadBuffer();
        long st = ByteUtils.bytesToLong(status);
        Logger.info("Status :" + ByteUtils.toHexString(st));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(st);
    }

    /**
     * Sends the features request and collects reply chunks until 500 ms pass with nothing new. The
     * timer restarts on each chunk, so a long steady reply is not cut short. Read exceptions count
     * as no data. No bytes at all throws; otherwise PrinterFeatures.parse gets the count actually
     * read.
     */
    public final PrinterFeatures readFeatures()  throws CustomException {
        PrinterFeatures r = new PrinterFeatures();
        byte[] b = new byte[1024];
        int cnt=0;
        channel.prepareIo();
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_FS_DD));

        long timeout_point=System.currentTimeMillis();
        byte []tmp;
        for (;;)
        {
            tmp=null;
            try {
                tmp=channel.readAvailable();
            }catch (Exception ignored)
            {}
            if (tmp==null || tmp.length == 0) {
                if ((System.currentTimeMillis() - timeout_point) > 500) break; // Timeout
                continue;
            }
            timeout_point = System.currentTimeMillis();
            // Process data
            int n = Math.min(tmp.length, b.length - cnt);
            System.arraycopy(tmp, 0, b, cnt, n);
            cnt+=n;
        }
        if (cnt == 0) {
            Logger.warn("No Get Features Answer");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }
        r.parse(b, cnt);
        return r;
    }

    /**
     * The reply must be exactly 3 bytes: an acknowledge byte 6, then the width as a big-endian
     * 16-bit value. For example, 06 02 40 gives (2 << 8) | 64 = 576.
     */
    public final int readPrintWidth()  throws CustomException {
        int w;
        byte[] b = new byte[1024];
        int cnt=0;
        channel.prepareIo();
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_FS_I_49));

        long timeout_point=System.currentTimeMillis();
        byte []tmp;
        for (;;)
        {
            tmp=null;
            try {
                tmp=channel.readAvailable();
            }catch (Exception ignore)
            {

            }
            if (tmp==null || tmp.length == 0) {
                if ((System.currentTimeMillis() - timeout_point) > 500) break; // Timeout
                continue;
            }
            timeout_point = System.currentTimeMillis();
            // Process data
            int n = Math.min(tmp.length, b.length - cnt);
            System.arraycopy(tmp, 0, b, cnt, n);
            cnt+=n;
            // Collection stops as soon as 3 bytes are in. A chunk that brings more than 3 leaves
            // cnt above 3, which the check below rejects.
            if (cnt>=3) {
                break;
            }
        }
        if (cnt == 0) {
            Logger.warn("No Get Head Width Answer");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }
        if (cnt != 3 || b[0]!=6) {
            Logger.warn("Wrong Answer");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }
        w = (ByteUtils.toUnsigned(b[1])<<8) | ByteUtils.toUnsigned(b[2]);
        Logger.info("Head Width = " + w);
        return w;
    }

    /**
     * Enable and disable send different commands depending on features.veriprintAvailable, so
     * features must already be loaded. Any mode other than the two feeder constants throws,
     * whether or not veriprint is present.
     */
    public final void setScannerFeeder(int mode) throws CustomException {
        if (features.veriprintAvailable) {
            if (mode == SCANNER_FEEDER_ENABLE)
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_F_3));
            else if (mode == SCANNER_FEEDER_DISABLE)
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_F_2));
            else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            return;
        }
        if (mode == SCANNER_FEEDER_ENABLE) channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_F_1));
        else if (mode == SCANNER_FEEDER_DISABLE) channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_F_0));
        else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * Requests a scanner image and collects its bytes. First comes a 4-byte length, then a second
     * request, then data until that length is reached or 2.5 s pass with nothing new. The bytes
     * are decoded as a bitmap with BitmapFactory, which yields null if they cannot be decoded. A
     * negative length throws before any timeout change.
     */
    public final Bitmap readScannerImage(int type, boolean histo, byte []raw) throws CustomException {
        // The first 50 bytes of the received data are copied into raw

        int flag_calc=0;
        // Asking for statistics sets the 0x30 bits in the type byte; for example type 2 with histo
        // becomes 0x32.
        if (histo)
            flag_calc=0x30;
        type |= flag_calc;
        channel.prepareIo();
        // Command layout: the CMD_US_B bytes followed by one type byte. The same array is reused
        // below for the second command.
        int [] headerCmd = new int[PrinterCommands.CMD_US_B.length + 1];
        System.arraycopy(PrinterCommands.CMD_US_B, 0, headerCmd, 0, PrinterCommands.CMD_US_B.length);
        headerCmd[PrinterCommands.CMD_US_B.length]=ByteUtils.toByte(type);
        // write BMP request to device
        channel.write(ByteUtils.toBytes(headerCmd));
        byte[] lenBuf;
        int len;

        lenBuf = channel.readBytes(4);

        // A negative length means a bad header and throws. Zero is allowed, and the collection
        // loop then ends on its first condition check.
        len = ByteUtils.bytesToInt(lenBuf);
        Logger.info("File Size :" + len);
        if (len < 0) {
            Logger.warn("Wrong File Size");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }
        int timeout = channel.timeoutMs;
        // channel.timeoutMs is 2000 ms during the transfer and is put back to the caller's value
        // before decoding, or when the second request cannot be sent.
        channel.timeoutMs = 2000;


        ByteArrayOutputStream d = new ByteArrayOutputStream();

        // The silence timer starts before the second request is sent, so the 2.5 s window also
        // covers the time the write takes.
        long timeout_point=System.currentTimeMillis();

        // Wait for all image data
        int cnt=0;

        // resend the request with the second command
        System.arraycopy(PrinterCommands.CMD_US_B_ALT, 0, headerCmd, 0, PrinterCommands.CMD_US_B_ALT.length);
        // The second command keeps the same type byte, including the statistics bits.
        headerCmd[PrinterCommands.CMD_US_B_ALT.length] = ByteUtils.toByte(type);
        try {
            channel.write(ByteUtils.toBytes(headerCmd));
        } catch (CustomException e) {
            channel.timeoutMs = timeout;
            throw e;
        }

        byte []tmp;
        // In this do-while, continue jumps to the cnt != len test. The loop ends when exactly len
        // bytes are stored or 2.5 s pass without data. Extra bytes in a chunk are cut by the min,
        // and a short image is still handed to the decoder.
        do
        {
            tmp=null;
            try {
                tmp=channel.readAvailable();
            }catch (Exception e)
            {}
            if (tmp==null || tmp.length == 0) {
                if ((System.currentTimeMillis() - timeout_point) > 2500) break; // Timeout
                continue;
            }
            timeout_point = System.currentTimeMillis();
            // Process data
            int n = Math.min(tmp.length, len - cnt);
            d.write(tmp, 0, n);
            cnt+=n;
        } while (cnt != len);
        channel.timeoutMs=timeout;
        byte []img = d.toByteArray();
        // raw must hold at least min(50, image length) bytes; scannerGetImage passes a 50-byte
        // array.
        System.arraycopy(img, 0, raw, 0, Math.min(50, img.length));
        // decode (BMP)byte array
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    /**
     * Follows the readScannerImage sequence without a type byte: request, 4-byte length, second
     * request, then data until the length is reached or 2.5 s of silence. Zero length means no
     * veriprint image (ERR_WRONGPICTURE), and a negative one means a bad reply.
     */
    public final Bitmap readVeriprintImage() throws CustomException {
        channel.prepareIo();
        // write BMP request to device
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_O_FF));
        byte[] lenBuf;
        int len;

        lenBuf = channel.readBytes(4);

        len = ByteUtils.bytesToInt(lenBuf);
        Logger.info("File Size :" + len);

        if (len==0) {
            Logger.warn("Veriprint Image not available");
            throw new CustomException(CustomException.ERR_WRONGPICTURE);
        }
        if (len < 0) {
            Logger.warn("Wrong File Size");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        }

        int timeout = channel.timeoutMs;
        channel.timeoutMs = 2000;

        ByteArrayOutputStream d = new ByteArrayOutputStream();
        int cnt=0;
        byte []tmp;

        long timeout_point=System.currentTimeMillis();
        // Wait for all image data
        // resend the request with the second command
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_O_FF_ALT));
        do
        {
            tmp=null;
            try {
                tmp=channel.readAvailable();
            }catch (Exception ignore)
            {
            }
            if (tmp==null || tmp.length == 0) {
                if ((System.currentTimeMillis() - timeout_point) > 2500) break; // Timeout
                continue;
            }
            timeout_point = System.currentTimeMillis();
            // Process data
            int n = Math.min(tmp.length, len - cnt);
            d.write(tmp, 0, n);
            cnt+=n;
        } while (cnt != len);
        channel.timeoutMs=timeout;
        byte []img = d.toByteArray();
        // decode (BMP)byte array
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    /**
     * Checks the bitmap and channel, runs onBeforePrint, and refuses an offline printer. It then
     * sends the image between the processing start and end commands. Returns true once data was
     * sent, whether or not the optional wait for the print to finish ran to completion.
     */
    public final boolean printBitmapData(Bitmap bmp, int resolution, int leftAlign, int widthOption, int width, ImagePrinter.Compression compression, int maxWidth, boolean invertImage) throws CustomException {
        if (bmp==null) throw new CustomException(CustomException.ERR_WRONGPICTURE);
        int len;
        if (channel==null || channel.isClosed())
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);


        onBeforePrint();

        if (!isPrinterOnline())
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

        setProcessing(true);
        // A positive len means data went out. Zero or less leads to the all-white branch at the
        // end, which returns false without polling.
        len=ImagePrinter.printBitmap(channel, compression, bmp, resolution, leftAlign,widthOption,width,maxWidth,invertImage, -1, ignoreWhite, grMode, grThresholds, pageModeRoll, compressImages);
        setProcessing(false);
        if (len > 0) {
            Logger.info("Image data sent");
            channel.prepareIo();
            // A channel that reports ready ends the call at once, without the synchronous wait.
            if (channel.isReady()) return true;
            if (PrinterSettings.printImageSync && len > 0) {
                // The threshold uses the field this.resolution, not the resolution argument. With
                // 203, bigImageHeight is (int) 304.5 = 304, and a len at or below that skips
                // polling.
                int bigImageHeight = (int) (this.resolution * 1.5);
                boolean found_start=false;
                boolean do_read=true;
                if (len > (bigImageHeight)) {
                    // Immagine grande lunga, provo a vedere se c'e qualcosa
                    Logger.info("Image big: check the status");
                } else {
                    Logger.info("Image Small: do no check the status");
                    // Small images are not polled. On Bluetooth a fixed 200 ms pause stands in for
                    // the wait.
                    if (getCommPortType() == COMMTYPE_BLUETOOTH) {
                        try { Thread.sleep(200); }catch(Exception e) {};
                    }
                    do_read=false;
                }
                if (do_read) {
                    PrinterStatus ps;
                    long timeout_point = System.currentTimeMillis();

                    // Polls readStatus every 10 ms. Printing has started when spooling or paper
                    // rolling shows, and has ended when both clear again. For example, if the
                    // start is seen at 1.5 s, the timer restarts and the wait can last until about
                    // 11.5 s. Failed status reads are retried.
                    for (; ; ) {
                        long now = System.currentTimeMillis();
                        // 10 s overall, 2 s to see the print start
                        if (timeout_point + 10000 < now || (!found_start && timeout_point + 2000 < now)) {
                            break;
                        }
                        try {
                            ps = readStatus();
                        } catch (Exception e) {
                            try { Thread.sleep(10); }catch(Exception ignore) {};
                            continue;
                        }
                        if (!found_start) {
                            if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                                found_start = true;
                                timeout_point=System.currentTimeMillis();
                                Logger.info("Print Start...");
                            }

                        } else {
                            if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                                break;
                            }
                        }
                        try { Thread.sleep(10); }catch(Exception ignore) {};
                    }
                }
            }
            Logger.info("Print End");
            return true;
        }
        Logger.info("Image data not sent (totally white). End");
        return false;
    }

    /**
     * Validates the font, the connection and the trim/max window, then writes a text command, the
     * encoded text and a closing command. Bidi code pages need the native library, as the existing
     * check shows.
     */
    public final void printTextData(String data, int trim, int max, PrinterFont font, int pageWidth, CodePageTables.CodePage [] cp) throws CustomException {
        if (font==null)
            throw new CustomException(CustomException.ERR_WRONGPRINTERFONT);
        if (channel==null || channel.isClosed())
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        // max must be -1 or 1..pageWidth, and trim 0..pageWidth. Their sum also must fit: with
        // pageWidth 48, trim 10 and max 40 give 50 and throw, while trim 8 and max 40 pass.
        if (max != -1 && (max < 1 || max > pageWidth))
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        if (trim < 0 || trim > pageWidth)
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        int used = (max != -1) ? max : 0;
        if (trim + used > pageWidth)
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        // Bidi code pages are refused when nativef.isLoaded() is false, before anything is written.
        if (CodePageTables.isBidiCodepage(font.getInternationalCharSet()) && !nativef.isLoaded()) {
            throw new CustomException(CustomException.ERR_NATIVE_LIBRARY_NOT_AVAILABLE, "For this codepage the native libraries must be available");
        }
        boolean nativeTextCommand=false;
        // Printers whose name contains the marker tested here get the native text command, and the
        // closing command after the text is skipped for them.
        if (printerName.contains("S'Print"))
            nativeTextCommand=true;
        // Normalize line endings to LF
        data = data.replaceAll("\\r\\n", "\n");
        // CRLF was already turned into LF on the line above, so this pass sees only LF-CR pairs,
        // and lone CRs are handled last. Replacing lone CRs first would turn "a\r\nb" into
        // "a\n\nb", adding a blank line.
        data = data.replaceAll("\\n\\r", "\n");
        data=data.replaceAll("\\r", "\n");

        onBeforePrint();

        if (!nativeTextCommand)
            channel.write(TextCommandBuilder.buildTextCommand(font, trim, max));
        else
            channel.write(TextCommandBuilder.buildNativeTextCommand(font, trim, max));

        int natW=0;
        int natH=0;
        // A native size is used only when the option is on, the library is loaded, the font type
        // is 5..8, a size is found and the library accepts that width. Otherwise 0 × 0 goes to the
        // encoder.
        if (nativeFontWidth && nativef.isLoaded()) {
            if (font.getCharFontType() >= 5 && font.getCharFontType() <= 8) {
                CharFontSize fs = findCharFontSize(font.getCharFontType());
                if (fs!=null) {
                    if (nativef.IsFontWidthSupported(fs.width)) {
                        natW = fs.width;
                        natH = fs.height;
                    }
                }
            }
        }
        byte []tmp = TextEncoder.encode(data, cp, font.getInternationalCharSet(), natW, natH, compactText);
        channel.write(tmp);

        // The closing command is built from a new PrinterFont that carries only the caller's line
        // spacing, with trim 0 and the same max. It is not sent when the native text command was
        // used.
        PrinterFont f2 = new PrinterFont();
        f2.setLineSpacing(font.getLineSpacing());
        if (!nativeTextCommand)
            channel.write(TextCommandBuilder.buildTextCommand(f2, 0, max));
    }

    /**
     * Encodes the barcode as dot data, checks its width against pageWidth, and prints it between
     * the processing commands. The optional HRI text is printed as an image above, below or on
     * both sides. An encoding that yields no bytes throws ERR_WRONGPARAMETERVALUE.
     */
    public final void printBarcodeData(byte[] data, int barCodeLength, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {
        if (data == null) {
            Logger.warn("Wrong data / text");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (channel==null || channel.isClosed())
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        if (!isPrinterOnline())
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

        onBeforePrint();

        ByteBuilder bcdata;
        Bitmap textImage=null;
        BarcodeEncoder enc=new BarcodeEncoder();
        String []text = new String[1];

        // Besides the bar data, encodeBarcode returns the HRI text through text[0], which
        // createTextBitmap uses below.
        bcdata = enc.encodeBarcode(channel, data, barCodeLength, text, barcode, scaleWidth);
        Logger.info("Barcode data sent");
        channel.prepareIo();
        // Each encoded byte counts as 8 dots. For example, 60 bytes give 480, which fits a
        // pageWidth of 576, while 80 bytes give 640 and throw.
        if (bcdata.size()*8 > pageWidth) {
            Logger.warn("Wrong Barcode Width");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (bcdata.size()!=0) {
            int hriThreshold[]=null;
            if (hriPosition!=BARCODE_HRI_NONE) {
                // The HRI image is drawn at the barcode's dot width and checked like the barcode.
                // A zero-width image, or one wider than pageWidth, throws before any data is sent.
                textImage=enc.createTextBitmap(text[0], bcdata.size()*8, scaleHeight);
                if (textImage.getWidth() == 0 || textImage.getWidth()>pageWidth)
                {
                    Logger.warn("Wrong HRI Image Width");
                    throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
                }

                hriThreshold = new int[1];
                // The HRI image is printed with this single threshold of 128, whatever grMode and
                // grThresholds hold.
                hriThreshold[0] =128;
            }


            // The order is fixed: top HRI, bars, bottom HRI, all inside one processing start/end
            // pair. The TOPBOTTOM value satisfies both HRI tests.
            setProcessing(true);
            // HRI above the barcode
            if (hriPosition == BARCODE_HRI_TOP || hriPosition==BARCODE_HRI_TOPBOTTOM) {
                ImagePrinter.printBitmap(channel, renderOptions,textImage, resolution, align, 0, 0, pageWidth, invertImage, 4, false, -1, hriThreshold, pageModeRoll, compressImages);
            }
            ImagePrinter.printCommandData(channel, renderOptions, bcdata, resolution, scaleHeight, align, pageWidth, invertImage, 4, pageModeRoll, compressImages);
            // HRI below the barcode
            if (hriPosition == BARCODE_HRI_BOTTOM || hriPosition==BARCODE_HRI_TOPBOTTOM) {
                ImagePrinter.printBitmap(channel, renderOptions,textImage, resolution, align, 0, 0, pageWidth, invertImage, 4, false, -1, hriThreshold, pageModeRoll, compressImages);
            }
            setProcessing(false);
            if (textImage!=null)
                textImage.recycle();

            // Same completion wait as printBitmapData, with three differences: it is gated by
            // printBarcodeSync, it compares scaleHeight with resolution × 1.5, and it polls every
            // 50 ms.
            if (channel.isReady()) return;
            if (PrinterSettings.printBarcodeSync) {
                int bigImageHeight = (int) (resolution * 1.5);
                boolean found_start = false;
                boolean do_read = true;
                if (scaleHeight > (bigImageHeight)) {
                    // Immagine grande lunga, provo a vedere se c'e qualcosa
                    Logger.info("Image big: check the status");
                } else {
                    Logger.info("Image Small: do no check the status");
                    if (getCommPortType() == COMMTYPE_BLUETOOTH) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                        ;
                    }
                    do_read = false;
                }
                if (do_read) {
                    PrinterStatus ps;
                    long timeout_point = System.currentTimeMillis();

                    // Only the 10 s limit applies here, and it restarts when printing is seen to
                    // start. A start that is never seen therefore costs the full 10 s, and a seen
                    // start allows up to about 20 s in all.
                    for (; ; ) {
                        if (timeout_point + 10000 < System.currentTimeMillis()) {
                            break;
                        }
                        try {
                            ps = readStatus();
                        } catch (Exception e) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception ignore) {
                            }
                            ;
                            continue;
                        }
                        if (!found_start) {
                            if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                                found_start = true;
                                timeout_point = System.currentTimeMillis();
                                Logger.info("Print Start...");
                            }

                        } else {
                            if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                                break;
                            }
                        }
                        try { Thread.sleep(50); }catch(Exception ignore) {};
                    }
                }
            }
            Logger.info("Print End");
            return;
        }
        Logger.warn("Wrong Barcode Data Output");
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * Renders the data as a 2D barcode bitmap, checks its width against pageWidth, prints it
     * between the processing commands, and optionally waits for completion using the bitmap
     * height.
     */
    public final void printBarcode2DImage(String data, int ecc, int align, int width) throws CustomException {
        if (data == null) {
            Logger.warn("Wrong Data / Text");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (channel==null || channel.isClosed())
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        if (!isPrinterOnline())
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

        onBeforePrint();

        Barcode2DEncoder enc=new Barcode2DEncoder();
        // A null bitmap or one of zero width or wider than pageWidth throws before any image data
        // is written.
        Bitmap bmp=enc.encode(data, ecc, width);
        Logger.info("Barcode image created");
        channel.prepareIo();
        if (bmp==null) {
            Logger.warn("Wrong Barcode Image");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Barcode 2D Creation Error");
        }
        if (bmp.getWidth() == 0 || bmp.getWidth()>pageWidth)
        {
            Logger.warn("Wrong Barcode Image Width");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        setProcessing(true);
        // The bitmap is printed with ignore-white off, mode 0 and no thresholds, whatever grMode
        // and grThresholds hold.
        ImagePrinter.printBitmap(channel, renderOptions, bmp, resolution, align, 0, 0, pageWidth, invertImage, 0, false, 0, null, pageModeRoll, compressImages);
        setProcessing(false);
        if (channel.isReady()) return;
        if (PrinterSettings.printBarcodeSync) {
            int bigImageHeight = (int) (resolution * 1.5);
            boolean found_start = false;
            boolean do_read = true;
            // With resolution 203, heights up to 304 skip polling and taller codes are polled as
            // in printBarcodeData.
            if (bmp.getHeight() > (bigImageHeight)) {
                // Immagine grande lunga, provo a vedere se c'e qualcosa
                Logger.info("Image big: check the status");
            } else {
                Logger.info("Image Small: do no check the status");
                if (getCommPortType() == COMMTYPE_BLUETOOTH) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    ;
                }
                do_read = false;
            }
            if (do_read) {
                PrinterStatus ps;
                long timeout_point = System.currentTimeMillis();

                for (; ; ) {
                    if (timeout_point + 10000 < System.currentTimeMillis()) {
                        break;
                    }
                    try {
                        ps = readStatus();
                    } catch (Exception e) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignore) {
                        }
                        ;
                        continue;
                    }
                    if (!found_start) {
                        if (ps.stsSPOOLING || ps.stsPAPERROLLING) {
                            found_start = true;
                            timeout_point = System.currentTimeMillis();
                            Logger.info("Print Start...");
                        }

                    } else {
                        if (!ps.stsSPOOLING && !ps.stsPAPERROLLING) {
                            break;
                        }
                    }
                    try { Thread.sleep(50); }catch(Exception ignore) {};
                }
            }
        }
        // The bitmap is recycled here only after the wait, so it is not used again by the time it
        // is freed.
        bmp.recycle();
        Logger.info("Print End");
        return;
    }

    /**
     * Sends height, width, alignment, HRI position and the barcode in the printer's own barcode
     * commands, then waits for the printer's verification answer. Returns true for an acknowledge
     * byte 6. Returns false for 21, or when neither arrives within 10 s after a 1 s pause.
     */
    public final boolean printBarcodeAndVerify(byte[] data, int barCodeLength, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {


        if (data==null) {
            Logger.warn("Wrong data / text");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (channel==null || channel.isClosed())
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        if (!isPrinterOnline())
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);

        boolean ok=false;
        // A null supportedBarcodes is reported as unsupported printer functions; a list without
        // this type is reported as a wrong parameter.
        if (supportedBarcodes!=null) {
            for (int i=0;i<supportedBarcodes.length;i++) {
                if (supportedBarcodes[i] == barcode) {
                    ok=true;
                    break;
                }
            }
            if (!ok)
            {
                Logger.warn("This printer doesn't support this barcode");
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
        else
        {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }

        // barcode height
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BARCODE_HEIGHT));

        byte[] dt;
        dt=new byte[1];
        // Only the low 8 bits are sent: a scaleHeight of 300 goes out as 44. The same holds for
        // scaleWidth below.
        dt[0]=ByteUtils.toByte(scaleHeight&0xFF);
        channel.write(dt);

        // barcode width
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BARCODE_WIDTH));

        dt=new byte[1];
        dt[0]=ByteUtils.toByte(scaleWidth&0xFF);
        channel.write(dt);

        // alignment
        dt=new byte[1];
        // Align codes map 0 to 0, -1 to 1, and -2 to 2. Any other value throws when only the whole
        // height and width commands have been written.
        if (align==BARCODE_ALIGN_TO_LEFT)
            dt[0]=0;
        else if (align==BARCODE_ALIGN_TO_CENTER)
            dt[0]=1;
        else if (align==BARCODE_ALIGN_TO_RIGHT)
            dt[0]=2;
        else {
            Logger.warn("Barcode Justification error");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_ALIGN_ALT));
        channel.write(dt);

        // HRI position
        dt=new byte[1];
        // HRI values 0, 1 and 2 are passed through, and 3 is sent the same as 2. Any other value
        // throws after the whole alignment command has been written.
        if (hriPosition==BARCODE_HRI_NONE)
            dt[0]=0;
        else if (hriPosition==BARCODE_HRI_TOP)
            dt[0]=1;
        else if (hriPosition==BARCODE_HRI_BOTTOM)
            dt[0]=2;
        else if (hriPosition==BARCODE_HRI_TOPBOTTOM)
            dt[0]=2;
        else {
            Logger.warn("Barcode HRI error");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_HRI_POSITION));
        channel.write(dt);

        // Runs prepareIo, the same call clearReadBuffer makes, just before the barcode command and
        // ahead of the wait for the printer's answer.
        channel.prepareIo();
        // Only Code 39 and Code 128 have a command here, even when supportedBarcodes lists
        // more.
        if (barcode==BARCODE_TYPE_CODE39)
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_BARCODE_E));
        else if (barcode==BARCODE_TYPE_CODE128)
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_BARCODE_I));
        else {
            Logger.warn("Barcode not supported error");
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

        // length byte followed by the barcode data
        dt=new byte[barCodeLength+1];
        dt[0]=ByteUtils.toByte(barCodeLength&0xFF);

        int i;
        for (i=0;i<barCodeLength;i++)
            dt[i+1]=data[i];


        channel.write(dt);

        Logger.info("Print End");

        // Wait Answer: ACK (6) = verified, NAK (21) = not verified

        long ti;
        boolean fd=false;
        boolean ok_ans=false;
        // The 1 s pause comes before the 10 s answer window opens, so the whole wait can reach
        // about 11 s.
        try {Thread.sleep(1000);} catch (Exception e) {};
        ti=System.currentTimeMillis();

        do {
            if (ti + 10000 < System.currentTimeMillis()) {
                Logger.info("Self read exit for timeout");
                break;
            }
            try {
                byte[] ia;
                ia=channel.readAvailable();
                if (ia!=null) {
                    // Within each chunk, the first byte that is 6 or 21 decides the result and
                    // ends the wait. Other bytes are skipped. Read errors and empty chunks lead to
                    // a 50 ms pause and another read.
                    for (int k = 0; k < ia.length; k++) {
                        if (ia[k] == 6) {
                            fd=true;
                            ok_ans=true;
                            Logger.info("Self read OK");
                            break;
                        } else if (ia[k] == 21) {
                            fd=true;
                            ok_ans=false;
                            Logger.info("Self read NOT OK");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // retry
            }
            if (!fd) {
                try {Thread.sleep(50);}catch (Exception e) {};
            }
        } while (!fd);
        Logger.info("Wait Answer End");
        if (!ok_ans) {
            Logger.info("Self read fails");
            return false;
        }
        return true;
    }



    /**
     * Serves bytes cached less than 500 ms ago. Otherwise it sends the scanner status command,
     * takes bytes 2..5 of the 6-byte reply as the status and caches them. Unlike the printer
     * status, the reply header is not checked, and only the first status byte is logged.
     */
    @Override
    public byte[] scannerGetFullStatusBuffer() throws CustomException {
        if (scannerAvailable) {
            String buf = "";
            // A status read less than 500 ms ago is returned from the cache
            if ((System.currentTimeMillis() - (scannerStatusTimestamp)) < 500) {
                int i;
                for (i=0;i<4;i++)
                    buf += " " + ByteUtils.toHexByte(lastScannerStatus[i]);
                Logger.info("Scanner Status(F) :" + buf);
                return lastScannerStatus;
            }

            clearReadBuffer();
            byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_DLE_STATUS_1_1), 6);
            if (rsp!=null) {


                byte[] rspS = new byte[4];
                System.arraycopy(rsp, 2, rspS, 0, 4);

                buf += " " + ByteUtils.toHexByte(rspS[0]);

                Logger.info("Scanner Status :" + buf);
                scannerStatusTimestamp = System.currentTimeMillis();
                System.arraycopy(rspS, 0, lastScannerStatus, 0, 4);
                return rspS;
            }
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    /**
     * The 4 bytes are packed with ByteUtils.bytesToStatus, not bytesToLong as for the printer,
     * before ScannerStatus decodes them.
     */
    @Override
    public ScannerStatus scannerGetFullStatus() throws CustomException {
        if (scannerAvailable) {
            byte[] status = scannerGetFullStatusBuffer();
            clearReadBuffer();
            long st = ByteUtils.bytesToStatus(status);
            Logger.info("Scanner Status :" + ByteUtils.toHexString(st));
            return ScannerStatus.FillScannerStatusFromScannerFullStatus(st);
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    @Override
    public void scannerFeeder(int feeder) throws CustomException {
        if (scannerAvailable) {
            // Only the two feeder constants pass. setScannerFeeder then reads features, so
            // loadFeatures must have run.
            if (feeder != SCANNER_FEEDER_ENABLE && feeder != SCANNER_FEEDER_DISABLE) {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value not supported");
            }
            setScannerFeeder(feeder);
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    /**
     * Checks run in order: a non-zero scanned image ID, a gray or black-and-white image present,
     * the scanner not still searching, and a gray or black-and-white type requested. Only then is
     * the image read, with the first 50 bytes kept alongside the bitmap.
     */
    @Override
    public ScannerImage scannerGetImage(int type, boolean getStats) throws CustomException {
        if (scannerAvailable) {
            int imgN = scannerGetImageScannedID();
            if (imgN == 0) {
                Logger.warn("No Image Available...(1)");
                throw new CustomException(CustomException.ERR_WRONGPICTURE, "Image not available (Image ID == 0)");
            }

            ScannerStatus status = scannerGetFullStatus();
            if (!status.stsSCANNERGRAYCREATED && !status.stsSCANNERBWCREATED) {
                Logger.warn("No Image Available...(2)");
                throw new CustomException(CustomException.ERR_WRONGPICTURE, "Gray or BW Image not available");
            }

            if (status.stsSCANNERSEARCHING) {
                Logger.warn("Scanner still in searching...");
                throw new CustomException(CustomException.ERR_WRONGPICTURE);
            }

            if (type == SCANNER_IMAGE_GRAY_256 || type == SCANNER_IMAGE_BW) {

                byte[] byteRef = new byte[50];
                Bitmap bmp = readScannerImage(type, getStats, byteRef);

                // Any exception from the ScannerImage constructor, for instance on a null bitmap,
                // is reported as a wrong parameter value.
                try {
                    return new ScannerImage(bmp, byteRef);
                } catch (Exception e) {
                    throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value not supported");

                }
            } else {
                Logger.warn("Image type " + type + " not recognized");
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value not supported");
            }
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    @Override
    public Bitmap scannerGetImageVeriprint() throws CustomException {
        // Needs features loaded and reporting veriprint; otherwise it throws
        // ERR_UNSUPPORTEDFUNCTION without touching the channel.
        if (features.veriprintAvailable) {
            return readVeriprintImage();
        }
        Logger.warn("No veriprint Found...");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public boolean scannerPrintBarcodeAndVerify(String data, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        // prepareIo runs before the veriprint check, so it happens even when the call then throws.
        channel.prepareIo();
        if (features.veriprintAvailable)
        {
            // As in printBarcode(String), length counts the encoded bytes.
            byte[] bytes = data.getBytes();
            // A null data string throws NullPointerException here, before printBarcodeAndVerify
            // can check it.
            return printBarcodeAndVerify(bytes, bytes.length, barcode, hriPosition, align, scaleWidth, scaleHeight);
        }
        Logger.warn("No veriprint Found...");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public boolean scannerPrintBarcodeAndVerify(byte[] data, int barCodeLength, int barcode, int hriPosition, int align, int scaleWidth, int scaleHeight) throws CustomException {
        if (!supportsPrinterFunctions) {
            Logger.warn("This device doesn't support printer functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
        channel.prepareIo();
        if (features.veriprintAvailable)
        {
            return printBarcodeAndVerify(data, barCodeLength, barcode, hriPosition, align, scaleWidth, scaleHeight);
        }
        Logger.warn("No veriprint Found...");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Reads the ID as two little-endian bytes; 0 means no image is available.
     */
    @Override
    public int scannerGetImageScannedID() throws CustomException {
        if (scannerAvailable) {
            clearReadBuffer();
            byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_US_J), 2);
            if (rsp == null)
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            // For example, a reply of 05 01 gives 5 + (1 << 8) = 261.
            int imgN = ByteUtils.toUnsigned(rsp[0]) + (ByteUtils.toUnsigned(rsp[1]) << 8);
            Logger.info("Image ID :" + imgN);
            return imgN;
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    @Override
    public void scannerSetSearchType(int typeFlag, boolean clearBefore) throws CustomException {
        if (scannerAvailable) {
            // Only the low two bits of typeFlag are used: 6 becomes 2, and 7 becomes 3.
            int type = typeFlag & 3;
            Logger.info("Search Type :" + type);
            int []cmd_rec=new int[PrinterCommands.CMD_US_A.length+2];
            System.arraycopy(PrinterCommands.CMD_US_A, 0, cmd_rec, 0, PrinterCommands.CMD_US_A.length);
            // Upper-case 'W' asks for a search with clearing first, lower-case 'w' without; the
            // type byte follows either way.
            if (clearBefore)
                cmd_rec[PrinterCommands.CMD_US_A.length]='W';
            else
                cmd_rec[PrinterCommands.CMD_US_A.length]='w';
            cmd_rec[PrinterCommands.CMD_US_A.length+1]=type;
            channel.write(ByteUtils.toBytes(cmd_rec));
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    @Override
    public void scannerSetEndScanMovement(int movement) throws CustomException {
        if (scannerAvailable) {
            // Only the three end-of-scan movement constants pass, and the value is then sent
            // unchanged as the last command byte.
            if (movement != SCANNER_AUTOM_HOLD && movement != SCANNER_AUTOM_RETRACT && movement != SCANNER_AUTOM_EJECT) {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value not supported");
            }
            int []cmd_rec=new int[PrinterCommands.CMD_US_E.length+1];
            System.arraycopy(PrinterCommands.CMD_US_E, 0, cmd_rec, 0, PrinterCommands.CMD_US_E.length);
            cmd_rec[PrinterCommands.CMD_US_E.length]=movement;
            channel.write(ByteUtils.toBytes(cmd_rec));
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    @Override
    public void scannerEject(int ejectType) throws CustomException {
        if (scannerAvailable) {
            // Only retract or eject are accepted, and the value is appended unchanged to the
            // CMD_US_W bytes.
            if (ejectType != SCANNER_EJ_RETRACT && ejectType != SCANNER_EJ_EJECT)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value not supported");
            int []cmd_rec=new int[PrinterCommands.CMD_US_W.length+1];
            System.arraycopy(PrinterCommands.CMD_US_W, 0, cmd_rec, 0, PrinterCommands.CMD_US_W.length);
            cmd_rec[PrinterCommands.CMD_US_W.length]=ejectType;
            channel.write(ByteUtils.toBytes(cmd_rec));
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }

    }

    @Override
    public void scannerCleanBuffers() throws CustomException {
        // Sends the buffer-clear command and reads no reply.
        if (scannerAvailable) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_STATUS_QUERY_26));
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }

    }

    /**
     * Requires a finished search with a card found, then requests the card data. Replies are
     * collected until 500 ms of silence, into at most 1024 bytes. The result is the 3-byte header
     * plus the data it announces.
     */
    @Override
    public ScannerCardData scannerGetCardData() throws CustomException {
        if (scannerAvailable) {
            ScannerStatus status = scannerGetFullStatus();
            if (status.stsSCANNERSEARCHING) {
                Logger.warn("Scanner still in searching...");
                throw new CustomException(CustomException.ERR_WRONGPICTURE);
            }

            if (!status.stsSCANNERCARDFOUND) {
                Logger.warn("No Card Found...");
                throw new CustomException(CustomException.ERR_DATANOTAVAILABLE);
            }


            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_G_0));

            int cnt=0;
            byte[] tmp = null;
            long timeout_point;
            int timeout;
            byte[] b = new byte[1024];
            timeout_point=System.currentTimeMillis();
            timeout=channel.timeoutMs;

            // channel.timeoutMs is 100 only for the collection loop and is put back right after
            // it.
            channel.timeoutMs=100;
            for (;;)
            {
                tmp=null;
                try {
                    tmp=channel.readAvailable();
                }catch (Exception ignore)
                {
                }
                if (tmp==null || tmp.length == 0) {
                    if ((System.currentTimeMillis() - timeout_point) > 500)
                        break; // Wait ending
                    continue;
                }
                timeout_point = System.currentTimeMillis();
                // Process data
                int n = Math.min(tmp.length, b.length - cnt);
                System.arraycopy(tmp, 0, b, cnt, n);
                cnt+=n;

            }
            channel.timeoutMs=timeout;
            Logger.info("Buffer Read Size:"+cnt);
            if (cnt==0) {
                Logger.warn("Card Read Error...(1)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // A first byte of 0 means the printer read no card data. That check comes before the
            // length check, so a 1-byte reply of 0 is reported as no data rather than a read
            // error.
            if (b[0] == 0) {
                Logger.warn("No Card Data Read...");
                throw new CustomException(CustomException.ERR_DATANOTAVAILABLE);
            }

            if (cnt<3) {
                Logger.warn("Card Read Error...(2)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // Bytes 1 and 2 hold the data length little-endian. For example, 10 00 gives 16, so at
            // least 19 bytes must have arrived, and 19 bytes, header included, are returned.
            int dcnt = ByteUtils.toUnsigned(b[1]) | (ByteUtils.toUnsigned(b[2])<<8);
            Logger.info("Data Buffer Read Size:"+dcnt);
            if (cnt<(dcnt+3)) {
                Logger.warn("Card Read Error...(3)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            byte[] rd = new byte[dcnt+3];
            System.arraycopy(b, 0, rd, 0, rd.length);
            return new ScannerCardData(rd);
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    /**
     * Requires a finished search with a barcode found, then requests it and collects the reply
     * until 500 ms of silence. The reply must start with acknowledge byte 6 followed by a one-byte
     * length, and only the data bytes are returned.
     */
    @Override
    public byte[] scannerGetBarcode() throws CustomException {
        if (scannerAvailable) {
            ScannerStatus status = scannerGetFullStatus();
            if (status.stsSCANNERSEARCHING) {
                Logger.warn("Scanner still in searching...");
                throw new CustomException(CustomException.ERR_WRONGPICTURE);
            }

            if (!status.stsSCANNERBARCODEFOUND) {
                Logger.warn("No Barcode Found...");
                throw new CustomException(CustomException.ERR_DATANOTAVAILABLE);
            }


            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_U));

            int cnt=0;
            byte[] tmp = null;
            byte[] b = new byte[1024];
            long timeout_point=System.currentTimeMillis();
            int timeout=channel.timeoutMs;

            channel.timeoutMs=100;
            for (;;)
            {
                tmp=null;
                try {
                    tmp=channel.readAvailable();
                }catch (Exception ignore)
                {
                }
                if (tmp==null || tmp.length == 0) {
                    if ((System.currentTimeMillis() - timeout_point) > 500)
                        break; // Wait ending
                    continue;
                }
                timeout_point = System.currentTimeMillis();
                // Process data
                int n = Math.min(tmp.length, b.length - cnt);
                System.arraycopy(tmp, 0, b, cnt, n);
                cnt+=n;

            }
            channel.timeoutMs=timeout;
            Logger.info("Buffer Read Size:"+cnt);
            if (cnt==0) {
                Logger.warn("Barcode Read Error...(1)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            if (b[0] != 6) {
                Logger.warn("No Barcode Data Read...");
                throw new CustomException(CustomException.ERR_DATANOTAVAILABLE);
            }

            if (cnt<2) {
                Logger.warn("Barcode Read Error...(2)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // The single length byte limits data to 255 bytes. For example, 06 04 followed by four
            // bytes returns those four, and a reply shorter than length + 2 throws.
            int dcnt = ByteUtils.toUnsigned(b[1]);
            Logger.info("Data Buffer Read Size:"+dcnt);
            if (cnt<(dcnt+2)) {
                Logger.warn("Barcode Read Error...(3)");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            byte[] rd = new byte[dcnt];
            System.arraycopy(b, 2, rd, 0, rd.length);
            return rd;
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    /**
     * Requires a scanner and void support. An optional header command carries extraBytes × 8, then
     * comes the print command, the image at up to ticketWidth, and the closing CMD_US_P_LOW
     * command.
     */
    @Override
    public void scannerVoidTicket(Bitmap boardImage, int extraBytes) throws CustomException {
        /* Prints the void image on the fed ticket */
        if (scannerAvailable) {
            if (features.voidAvailable) {
                if (extraBytes!=0) {
                    // extraBytes is sent as a 16-bit little-endian dot count; for example 10
                    // becomes 80, sent as 50 00. A value of 0 skips this command.
                    int hlen=extraBytes*8;

                    int[] Hcmd=new int[PrinterCommands.CMD_US_Q.length+2];
                    System.arraycopy(PrinterCommands.CMD_US_Q, 0, Hcmd, 0, PrinterCommands.CMD_US_Q.length);
                    Hcmd[PrinterCommands.CMD_US_Q.length]=hlen&0xFF;
                    Hcmd[PrinterCommands.CMD_US_Q.length+1]=(hlen&0xFF00)>>8;
                    channel.write(ByteUtils.toBytes(Hcmd));
                }
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_P));
                ImagePrinter.printBitmap(channel, renderOptions, boardImage, resolution, 0, 1 , 0, ticketWidth, invertImage, -1, false, 0, null, pageModeRoll, compressImages);
                Logger.info("Image data sent");

                // prepareIo runs between the image data and the closing command.
                channel.prepareIo();
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_P_LOW));
                return;
            }
            Logger.warn("No Void printer Found...");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        } else {
            Logger.warn("This device doesn't support scanner functions");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
        }
    }

    /**
     * Like scannerVoidTicket without the extra-bytes header. The scanner must have finished
     * searching and found a barcode, and CMD_US_I is sent before the print command.
     */
    @Override
    public void scannerVoidBarcode(Bitmap boardImage) throws CustomException {
        if (scannerAvailable) {
            ScannerStatus status = scannerGetFullStatus();
            if (status.stsSCANNERSEARCHING) {
                Logger.warn("Scanner still in searching...");
                throw new CustomException(CustomException.ERR_WRONGPICTURE);
            }

            if (!status.stsSCANNERBARCODEFOUND) {
                Logger.warn("No Barcode Found...");
                throw new CustomException(CustomException.ERR_DATANOTAVAILABLE);
            }
            if (features.voidAvailable) {
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_I));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_P));
                ImagePrinter.printBitmap(channel, renderOptions, boardImage, resolution, 0, 1, 0, ticketWidth, invertImage, -1, false, 0, null, pageModeRoll, compressImages);
                Logger.info("Image data sent");
                channel.prepareIo();
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_P_LOW));
                return;
            }
            Logger.warn("No Void printer Found...");
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);

        }
        Logger.warn("This device doesn't support scanner functions");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);

    }

    /**
     * Reads the hardware threshold, then the software threshold, each as a one-byte reply in
     * 0..255, and returns them in that order. The read buffer is cleared only before the first
     * query.
     */
    @Override
    public int[] scannerGetThresholds() throws CustomException {
        if (scannerAvailable) {
            int hwTh;
            int swTh;
            clearReadBuffer();
            byte[] rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_US_H_R), 1);
            if (rsp!=null && rsp.length==1)
            {
                hwTh = ByteUtils.toUnsigned(rsp[0]);
                Logger.info("HW Threshold:" + hwTh);
                rsp = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_US_S_R), 1);
                if (rsp!=null && rsp.length==1)
                {
                    swTh = ByteUtils.toUnsigned(rsp[0]);
                    Logger.info("SW Threshold:" + swTh);
                    return new int[] {hwTh, swTh};
                }
                else
                {
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
            }
            else
            {
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }
        Logger.warn("This device doesn't support scanner functions");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Both values must be 0..255 and are checked before the printer is asked. Only values that
     * differ from the current ones are written. For example, current {100, 120} and a request of
     * (100, 130) send only the software threshold command.
     */
    @Override
    public void scannerSetThresholds(int hwThreshold, int swThreshold) throws CustomException {
        if (scannerAvailable) {
            int[] currentThresholds;
            if ((hwThreshold<0) || (hwThreshold>255)) {
                Logger.warn("Param value HW out of range:"+hwThreshold);
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Param value HW out of range");
            }
            if ((swThreshold<0) || (swThreshold>255)) {
                Logger.warn("Param value SW out of range:"+swThreshold);
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Param value SW out of range");
            }

            currentThresholds = scannerGetThresholds();
            if (currentThresholds[0]!=hwThreshold) {
                int []H_W_cmd=new int[PrinterCommands.CMD_US_H_W.length + 1];
                System.arraycopy(PrinterCommands.CMD_US_H_W, 0, H_W_cmd, 0, PrinterCommands.CMD_US_H_W.length);

                H_W_cmd[PrinterCommands.CMD_US_H_W.length]=hwThreshold;


                channel.write(ByteUtils.toBytes(H_W_cmd));

            }
            if (currentThresholds[1]!=swThreshold) {
                int []H_W_cmd=new int[PrinterCommands.CMD_US_S_W.length + 1];
                System.arraycopy(PrinterCommands.CMD_US_S_W, 0, H_W_cmd, 0, PrinterCommands.CMD_US_S_W.length);

                H_W_cmd[PrinterCommands.CMD_US_S_W.length]=swThreshold;


                channel.write(ByteUtils.toBytes(H_W_cmd));

            }
            return;
        }
        Logger.warn("This device doesn't support scanner functions");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Sends the size command and the whole buffer, then waits up to 2 s for a single-byte answer.
     * 6 means verified. Unless skipFlash is set, it then sends the flash command and waits the
     * same way. Returns false for any other single byte, and throws when no answer or a longer one
     * arrives.
     */
    @Override
    public boolean scannerProgramTickets(byte[] elf, boolean skipFlash) throws CustomException {
        if (scannerAvailable) {
            if (elf == null || elf.length==0) {
                Logger.warn("File buffer error");
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Param value file empty");
            }
            int fsize = elf.length;
            byte[] r;
            long ti;

            clearReadBuffer();

            // command followed by the 24-bit little-endian size
            int[] V_US_E0_Cmd=new int[PrinterCommands.CMD_US_E0.length + 3];
            System.arraycopy(PrinterCommands.CMD_US_E0, 0, V_US_E0_Cmd, 0, PrinterCommands.CMD_US_E0.length);

            // The size goes out as 24-bit little-endian: 70000 is 0x011170, sent as 70 11 01.
            V_US_E0_Cmd[PrinterCommands.CMD_US_E0.length]=fsize&0xFF;
            V_US_E0_Cmd[PrinterCommands.CMD_US_E0.length+1]=(fsize>>8)&0xFF;
            V_US_E0_Cmd[PrinterCommands.CMD_US_E0.length+2]=(fsize>>16)&0xFF;
            channel.write(ByteUtils.toBytes(V_US_E0_Cmd));

            channel.write(elf);

            ti=System.currentTimeMillis();
            int w_tmp=channel.timeoutMs;
            // Lowered to 100 ms for the answer wait and restored after it. The loop takes the
            // first non-empty chunk, or gives up 2 s after the elements were written.
            channel.timeoutMs=100;
            r=null;
            // Wait for sw verification
            for (;;) {
                try {
                    r=channel.readAvailable();
                }
                catch (Exception e)
                {
                    // continue
                }
                if (r==null || r.length==0) {
                    if ((System.currentTimeMillis() - ti) > 2000) break;
                    continue;
                }
                break;
            }
            channel.timeoutMs=w_tmp;
            if (r==null) {
                Logger.warn("No answer from the device");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            // The answer must be a single byte. A chunk carrying more bytes is a communication
            // error even if it starts with 6.
            if (r.length!=1) {
                Logger.warn("Wrong answer from the device");
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            if (r[0]!=6) {
                Logger.warn("Program Ticket answer Error:" + r[0]);
                return false;
            }
            // The flash step repeats the same 2 s wait and single-byte check for CMD_US_E3.
            if (!skipFlash) {
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_US_E3));
                ti=System.currentTimeMillis();
                w_tmp=channel.timeoutMs;
                channel.timeoutMs=100;
                r=null;
                // Wait for answer
                for (;;) {
                    try {
                        r=channel.readAvailable();
                    }
                    catch (Exception e)
                    {
                        // continue
                    }
                    if (r==null || r.length==0) {
                        if ((System.currentTimeMillis() - ti) > 2000) break; // Wait up to 2 seconds
                        continue;
                    }
                    break;
                }
                channel.timeoutMs=w_tmp;
                if (r==null) {
                    Logger.warn("No answer from the device Programming Ticket into FLASH");
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                if (r.length!=1) {
                    Logger.warn("Wrong answer from the device Programming Ticket into FLASH");
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                if (r[0]!=6) {
                    Logger.warn("Program Ticket into FLASH answer Error:" + r[0]);
                    return false;
                }
            }
            return true;
        }
        Logger.warn("This device doesn't support scanner functions");
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Every in-band query in this class goes through here, passing the command and the exact reply
     * length to channel.sendAndRead.
     */
    public byte[] readBytes(byte[] cmd, final int length) throws CustomException {
        return channel.sendAndRead(cmd, length);
    }

}

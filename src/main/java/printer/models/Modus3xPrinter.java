/*
 * Drives one printer model by turning the generic calls of CustomPrinterDriver into fixed byte
 * sequences written to the inherited channel. The constructor sets page geometry and rendering
 * flags, calls loadFeatures, then replaces the 640-dot width with whatever loadPrintWidth returns.
 * The cut methods, eject and ejectWithTimeout each write the same three PrinterCommands sequences
 * before their own bytes, as separate writes in a fixed order. findCharFontSize searches the
 * static models table. ejectWithTimeout either encodes whole seconds into one extra byte or hands
 * the call to eject.
 */
package printer.models;

import app.charset.CharFontSize;
import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Modus3xPrinter extends CustomPrinterDriver {
    public static final int[] modelCodes = {646};
    /**
     * Searched by findCharFontSize, which matches on each entry's code field. The array is static
     * and not final, so a change made through it is seen by every instance.
     */
    public static CharFontSize[] models = {
            new CharFontSize(18,24,24,24,18,46,11,5,0),
            new CharFontSize(13,24,24,24,13,46,15,6,1),
            new CharFontSize(10,24,24,24,10,46,20,7,2)
             };
    public static final int[] fullCutCommand = {0x1b, 0x69};
    public static final int[] partialCutCommand = {0x1b, 0x6d};
    // Alignments
    public static final int[] alignLeftCommand = {0x1d, 0xf6};
    public static final int[] alignRightCommand = {0x1d, 0xf8};

    public static final int[] ejectCommand = {0x1c, 0x50, 0x00, 0x00}; // Eject

    public static final int[] ejectTimeoutCommand = {0x1c, 0x50, 0x01}; // Eject with timeout
    public static final int[] presentCommand = {0x1c, 0x50, 0x01, 0x00};

    /**
     * The fields are assigned before loadFeatures and before the width query. The 640 set here is
     * only the argument passed to loadPrintWidth, and that call's result then becomes pageWidth.
     */
    public Modus3xPrinter(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "MODUS3X";
        pageWidth = 640;
        resolution = 204;
        invertImage = false;
        renderOptions=Compression.FE_RLE;
        supportsGetWidth = true;
        nativeFontWidth = true;
        compactText=true;
        loadFeatures();

        // Use printer-reported page width
        pageWidth = loadPrintWidth(pageWidth);
    }

    @Override
    public CharFontSize findCharFontSize(int fsCode) {
        for(CharFontSize csz2: models) {
            if(csz2.code==fsCode) return csz2;
        }
        return null;
    }



    @Override
    public void align(int alignment) throws CustomException{
        if(alignment==0) {
            channel.write(ByteUtils.toBytes(alignLeftCommand));
        }
        else if(alignment==1) {
            channel.write(ByteUtils.toBytes(alignRightCommand));
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void cut(int cutType) throws CustomException {
        if(cutType==0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutCommand));
        }
        else if(cutType==1) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(partialCutCommand));
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
    @Override
    public void eject(int timeout) throws CustomException{
        if(timeout==0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(ejectCommand));
        }
        else if(timeout==1) {
            // retract
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
    @Override
    public void ejectWithTimeout(int action, int timeoutMilliseconds) throws CustomException {
        // Below one second there is no whole-second value to send, so the request goes to eject,
        // which applies its own checks on action.
        if(timeoutMilliseconds < 1000) {
            // Fall back to regular eject command
            eject(action);
            return;
        }
        // Integer division truncates, so 2500 ms becomes 2. A value such as 999 would become 0,
        // but the check above stops it from reaching this line.
        int timeout = timeoutMilliseconds/1000;
        // The seconds are sent as a single byte, so 255 is the ceiling. Anything from 256000 ms up
        // throws here, before action is checked.
        if(timeout > 0xff) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        if(action==0) {
            // The command is ejectTimeoutCommand followed by the seconds byte; for example, 2500
            // ms gives ejectTimeoutCommand plus 0x02.
            ByteBuilder bb = new ByteBuilder();
            bb.append(ejectTimeoutCommand);
            bb.appendByte(timeout);
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(bb.toByteArray());
        }
        else if(action==1) {
            // retract
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void present(int action) throws CustomException {
        // action is not read, so every call writes presentCommand unchanged and nothing else.
        channel.write(ByteUtils.toBytes(presentCommand));
    }
}

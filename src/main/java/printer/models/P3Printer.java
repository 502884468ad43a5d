/*
 * Drives a model that supports both cut types and a cash drawer with two pins. Each cut writes the
 * three PrinterCommands sequences and then the full or partial cut bytes. openCashDrawer validates
 * its arguments, builds one command from a pin prefix and two timing bytes, and sends it in a
 * single write.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class P3Printer extends CustomPrinterDriver {
    public static final int[] modelCodes = {608};
    public static final int[] fullCutCommand = {0x0a, 0x0a, 0x0a, 0x1b, 0x69};
    public static final int[] partialCutCommand = {0x0a, 0x0a, 0x0a, 0x1b, 0x6d};

    /**
     * Prefixes chosen by pin in openCashDrawer; the two halved timing bytes are appended after
     * them.
     */
    public static final int[] cashDrawerPin0Command = {0x1b, 0x70, 0x00};
    public static final int[] cashDrawerPin1Command = {0x1b, 0x70, 0x01};


    public P3Printer(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom P3";
        pageWidth = 608;
        resolution = 204;
        invertImage = false;
        renderOptions=Compression.FE_RLE;
        loadFeatures();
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
    public void openCashDrawer(int pin, int onTimeMilliseconds, int offTimeMilliseconds) throws CustomException {
        if(onTimeMilliseconds>510 || onTimeMilliseconds<0) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        if(offTimeMilliseconds>510 || offTimeMilliseconds<0) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        ByteBuilder bb = new ByteBuilder();
        if(pin==0) {
            bb.append(cashDrawerPin0Command);
        }
        else if(pin==1) {
            bb.append(cashDrawerPin1Command);
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        // Times are sent halved, so each fits in one byte
        int onScaled = onTimeMilliseconds>>1;
        int offScaled = offTimeMilliseconds>>1;
        bb.appendByte(onScaled);
        bb.appendByte(offScaled);
        // One write carries the prefix and both times; for example, pin 1 with 200 and 100 ms
        // sends cashDrawerPin1Command followed by 100 and 50.
        channel.write(bb.toByteArray());
    }
}

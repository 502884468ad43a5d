/*
 * Drives a 448-dot model with left/right alignment and both cut types. Each cut writes the three
 * PrinterCommands sequences and then its own array. The two cut arrays have different lengths,
 * three bytes for full and two for partial. Out-of-range selectors throw ERR_WRONGPARAMETERVALUE
 * with nothing written.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Tl60Printer extends CustomPrinterDriver {
    public static final int[] modelCodes = {173, 592};
    /**
     * The cast leaves 192 in the int array.
     */
    public static final int[] fullCutCommand = {0x1c, (char)0xc0, 0x34};
    public static final int[] partialCutCommand = {0x1b, 0x6d};

    // Alignments
    public static final int[] alignLeftCommand = {0x1d, 0xf6};
    public static final int[] alignRightCommand = {0x1d, 0xf8};

    public Tl60Printer(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom TL60";
        pageWidth = 448;
        resolution = 204;
        invertImage = false;
        renderOptions=Compression.FE_RLE;
        loadFeatures();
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
}

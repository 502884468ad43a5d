/*
 * Drives a 384-dot model whose overrides are left/right alignment and a full cut. align maps 0 and
 * 1 to the two alignment arrays. cut writes the three PrinterCommands sequences followed by
 * fullCutCommand. A partial cut, or any out-of-range selector, raises a CustomException before
 * anything is written.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Plus2Printer extends CustomPrinterDriver {
    public static final int[] modelCodes = {159};
    public static final int[] fullCutCommand = {0x0a, 0x0a};

    // Alignments
    public static final int[] alignLeftCommand = {0x1d, 0xf6};
    public static final int[] alignRightCommand = {0x1d, 0xf8};

    public Plus2Printer(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom mPLUS2/PLUS2";
        pageWidth = 384;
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
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

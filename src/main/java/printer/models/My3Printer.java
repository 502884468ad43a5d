/*
 * Adapts the generic driver to one model with fixed page settings set at construction. It adds an
 * align that supports left alignment only, and a full cut made of the three PrinterCommands
 * sequences followed by fullCutCommand. Partial cut and any alignment other than 0 are rejected
 * with exceptions.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class My3Printer extends CustomPrinterDriver {
    public static final int[] modelCodes = {161, 523};
    public static final int[] fullCutCommand = {0x0a, 0x0a, 0x0a};

    // Alignments
    public static final int[] alignLeftCommand = {0x1d, 0xf6};

    public My3Printer(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom MY3";
        pageWidth = 576;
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
        else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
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

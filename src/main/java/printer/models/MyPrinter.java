/*
 * Configures a 384-dot model and overrides only cut, leaving every other operation to
 * CustomPrinterDriver. A full cut is the three PrinterCommands sequences followed by
 * fullCutCommand, and a partial cut is reported as unsupported.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class MyPrinter extends CustomPrinterDriver {
    public static final int[] modelCodes = {153, 561};
    public static final int[] fullCutCommand = {0x0a, 0x0a};


    public MyPrinter(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom MyPrinter";
        pageWidth = 384;
        // This driver sets 203, while the sibling drivers in this package set 204.
        resolution = 203;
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
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

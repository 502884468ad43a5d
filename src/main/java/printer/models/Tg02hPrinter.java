/*
 * Drives a 384-dot model whose only override is a full cut. A cut sends the three PrinterCommands
 * sequences and then fullCutCommand. cutType 1 is rejected as unsupported, and any other value as
 * invalid.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Tg02hPrinter extends CustomPrinterDriver {
    public static final int[] modelCodes = {134, 535};
    /**
     * The (char) cast only widens to int, so this element is 160, the same as writing 0xa0.
     */
    public static final int[] fullCutCommand = {0x1b, 0x28, 0x76, (char)0xa0, 0x00};

    public Tg02hPrinter(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom TG02H";
        pageWidth = 384;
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
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

/*
 * Drives a 608-dot model with left/right alignment and a full cut. align chooses between two fixed
 * arrays. cut sends the three PrinterCommands sequences and then a seven-byte fullCutCommand.
 * Partial cuts and unknown selectors throw a CustomException before anything is written.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Tg2480hPrinter extends CustomPrinterDriver {
    public static final int[] modelCodes = {168, 580};
    /**
     * Each (char) cast only widens into the int array, so the elements are 192, 170 and 238.
     */
    public static final int[] fullCutCommand = {0x1c, (char)0xc0, (char)0xaa, 0x0f, (char)0xee, 0x0b, 0x34};

    // Alignments
    public static final int[] alignLeftCommand = {0x1d, 0xf6};
    public static final int[] alignRightCommand = {0x1d, 0xf8};

    public Tg2480hPrinter(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom TG2480H";
        pageWidth = 608;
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

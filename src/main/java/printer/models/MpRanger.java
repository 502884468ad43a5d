/*
 * Handles align and cut requests for one printer model by writing fixed bytes to the inherited
 * channel, after the constructor sets page width, resolution and compression and calls
 * loadFeatures(). Only left alignment is accepted. Cut action 0 writes the shared PrinterCommands
 * prefix followed by feedCommand instead of separate cutter bytes.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class MpRanger extends CustomPrinterDriver {

    public static final int[] modelCode = new int[] {0x269};

    public static final int[]
            feedCommand = new int[]{10, 10},
            alignLeftCommand = new int[] {0x1D, 0xF6};

    public MpRanger(int model, BasePrinter printer) {
        super(model, printer);

        this.printerName = "Custom MP Ranger";
        this.pageWidth = 576;
        this.resolution = 204;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;

        loadFeatures();
    }

    @Override
    public void align(int value) throws CustomException {

        // Value 0 is the only accepted case; 1 or any other value throws ERR_WRONGPARAMETERVALUE
        // without writing.
        switch (value) {
            case 0:
                channel.write(ByteUtils.toBytes(alignLeftCommand));
                break;
            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void cut(int action) throws CustomException {
        // Action 0 sends the two 10 bytes of feedCommand after the prefix. Action 1 is reported as
        // unsupported, and other values as parameter errors.
        switch (action) {
            case 0:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(feedCommand));
                break;

            case 1:
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");

            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

}

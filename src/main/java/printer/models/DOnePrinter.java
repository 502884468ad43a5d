/*
 * Configures one printer model and sends its cut command. The constructor sets name, a 384 page
 * width, 203 resolution, no inversion and FE_RLE compression, then calls loadFeatures. The cut
 * method accepts only full cut.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class DOnePrinter extends CustomPrinterDriver {

    public static final int[] fullCutSequence = { 0x0A, 0x0A };

    public static final int[] modelIds = { 0x226 }; // 550

    /**
     * Every field is assigned after super and before loadFeatures, so loadFeatures runs with these
     * values already in place.
     */
    public DOnePrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom D-one";
        this.pageWidth = 384;
        this.resolution = 203;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        loadFeatures();
    }

    @Override
    public void cut(int cutMode) throws CustomException {
        // Mode 0 writes three PrinterCommands sequences, then fullCutSequence, as four separate
        // channel writes. The other branches throw before any write, so a rejected mode sends
        // nothing.
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else if (cutMode == 1) {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

/*
 * Configures the FUSION model ID: a 640 page width, 204 resolution, FE_RLE compression and no
 * inversion, with loadFeatures called last in the constructor. Its cut method supports full and
 * partial modes. Each mode writes three shared PrinterCommands sequences and then its own cut
 * sequence.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class FusionPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x1b, 0x69 };
    /**
     * Identical to fullCutSequence except for the final byte.
     */
    public static final int[] partialCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x1b, 0x6d };

    public static final int[] modelIds = { 0x239 };  // 569

    public FusionPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom FUSION";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        loadFeatures();
    }

    @Override
    public void cut(int cutMode) throws CustomException {
        // Modes 0 and 1 each send the three shared commands and then their own sequence, one
        // channel write per array. Any other mode throws ERR_WRONGPARAMETERVALUE with nothing
        // written.
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else if (cutMode == 1) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(partialCutSequence));
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

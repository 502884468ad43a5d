/*
 * Configures the Flex-TT model ID, with a 960 page width at 300 resolution, FE_RLE compression and
 * no image inversion; loadFeatures runs after these are set. It overrides align to write one of
 * two fixed sequences. It overrides cut to send three shared commands plus fullCutSequence, for
 * mode 0 only.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class FlexTtPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1D, 0x56, 0x01 };
    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x247 }; // 583

    public FlexTtPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom Flex-TT";
        this.pageWidth = 960;
        this.resolution = 300;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        loadFeatures();
    }

    @Override
    public void align(int alignMode) throws CustomException {
        if (alignMode == 0) {
            channel.write(ByteUtils.toBytes(alignLeftSequence));
        } else if (alignMode == 1) {
            channel.write(ByteUtils.toBytes(alignRightSequence));
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void cut(int cutMode) throws CustomException {
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else if (cutMode == 1) {
            // Partial cut is a recognised mode that is refused. It gets ERR_UNSUPPORTEDFUNCTION
            // with a message, not the wrong-parameter error used for out-of-range values.
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

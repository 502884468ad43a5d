/*
 * Configures the KPM150H/B202H model ID with a 416 page width at 204 resolution and FE_RLE
 * compression, and sets invertImage to true. loadFeatures runs last in the constructor. The align
 * method writes one of two fixed sequences. The cut method sends three shared commands plus
 * fullCutSequence for mode 0 only.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Kpm150hB202hPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1c, 0xc0, 0x31, 0x1c, 0xc0, 0x30 };
    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x203 }; // 515

    public Kpm150hB202hPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom KPM150H/B202H";
        this.pageWidth = 416;
        this.resolution = 204;
        // True here, whereas the preceding drivers in this package set it to false.
        this.invertImage = true;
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
        // Mode 0 sends the three shared commands, then fullCutSequence, each in its own write.
        // Values other than 0 and 1 get ERR_WRONGPARAMETERVALUE.
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else if (cutMode == 1) {
            // partial cut is unsupported
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

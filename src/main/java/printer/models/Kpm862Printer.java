/*
 * Configures the KPM862 model ID with a 640 page width, 204 resolution, FE_RLE compression and no
 * inversion, then calls loadFeatures. The align method maps modes 0 and 1 to fixed sequences. The
 * cut method supports full cut only.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Kpm862Printer extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1b, 0x69 };

    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x242 }; // 578

    public Kpm862Printer(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom KPM862";
        this.pageWidth = 640;
        this.resolution = 204;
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
        // Unlike the other drivers here, a full cut writes only fullCutSequence, in one channel
        // write, with none of the three shared PrinterCommands sequences before it. Mode 1 and
        // invalid values throw before writing.
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else if (cutMode == 1) {
            // partial cut is unsupported
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

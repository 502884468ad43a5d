/*
 * Configures the GLP-Flex model ID with a 640 page width, 204 resolution, FE_RLE and no inversion
 * before loadFeatures. Besides align and a full-only cut, it overrides onBeforePrint. That hook
 * writes deviceSelectSequence to the channel each time it is called.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class GlpFlexPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x0A, 0x1d, 0x56, 0x01 };
    /**
     * Written only by onBeforePrint.
     */
    public static final int[] deviceSelectSequence = { 0x1b, 0x3d, 0x01 };
    public static final int[] alignLeftSequence = { 0x1D, 0xF8 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x23C }; // 572

    public GlpFlexPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom GLP-Flex";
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
    public void onBeforePrint() throws CustomException {
        channel.write(ByteUtils.toBytes(deviceSelectSequence));
    }

    @Override
    public void cut(int cutMode) throws CustomException {
        // Mode 0 sends the three shared commands, then fullCutSequence. Mode 1 throws
        // ERR_UNSUPPORTEDFUNCTION and any other value throws ERR_WRONGPARAMETERVALUE, both before
        // writing.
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

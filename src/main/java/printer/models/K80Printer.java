/*
 * Configures the K80 model ID with a 640 page width, 204 resolution, FE_RLE and no inversion, then
 * calls loadFeatures. The align method maps modes 0 and 1 to two fixed sequences. The cut method
 * sends three shared commands and fullCutSequence, and accepts mode 0 only.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class K80Printer extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1b, 0x69 };

    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x237 }; // 567

    public K80Printer(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom K80";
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
        // Only mode 0 is accepted. Mode 1 gets the same ERR_WRONGPARAMETERVALUE as any other
        // value, whereas several other drivers here report mode 1 as ERR_UNSUPPORTEDFUNCTION.
        if (cutMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(fullCutSequence));
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

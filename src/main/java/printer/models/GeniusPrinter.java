/*
 * Configures the two Genius model IDs, with a 576 page width at 204 resolution, FE_RLE compression
 * and no inversion, before calling loadFeatures. The align method writes a fixed two-byte sequence
 * per mode. The cut method supports full and partial modes, each preceded by the same three
 * PrinterCommands sequences. Unknown modes in either method throw ERR_WRONGPARAMETERVALUE.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class GeniusPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x1b, 0x69 };
    /**
     * Matches fullCutSequence in every byte but the last.
     */
    public static final int[] partialCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x1b, 0x6d };

    public static final int[] alignLeftSequence = { 0x1D, 0xF8 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x257, 0x264 };  // 599, 612

    public GeniusPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom Genius";
        this.pageWidth = 576;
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
        // Both supported modes send the same three commands first, each in its own channel write,
        // then the mode's cut sequence. The exception branch writes nothing.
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

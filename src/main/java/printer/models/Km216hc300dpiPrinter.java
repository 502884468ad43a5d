/*
 * Configures two KM216HC model IDs at 300 resolution with a 2368 page width. Its sequences and
 * methods match the 200 dpi driver; only the name, model IDs, width and resolution differ. The
 * align, cut and eject methods each write fixed byte sequences to the channel, and cut and eject
 * accept only mode 0.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Km216hc300dpiPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1b, 0x69 };
    /**
     * Sent by eject mode 0, after the three commands that cut also uses.
     */
    public static final int[] ejectSequence = { 0x1D, 0x65, 0x05 };

    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0xab, 0x216 }; // 171, 534

    public Km216hc300dpiPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom KM216HC 300dpi";
        this.pageWidth = 2368;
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
        // The full cut is sent as four channel writes: three shared commands, then
        // fullCutSequence. Invalid modes throw before any write.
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

    @Override
    public void eject(int ejectMode) throws CustomException {
        if (ejectMode == 0) {
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
            channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
            channel.write(ByteUtils.toBytes(ejectSequence));
        } else if (ejectMode == 1) {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

/*
 * Configures two KM216HC model IDs at 200 resolution with a 1600 page width, FE_RLE and no
 * inversion, before loadFeatures. Beyond align, it adds a full-only cut and an eject method. Both
 * write the same three PrinterCommands sequences ahead of their own sequence. Unsupported modes
 * throw ERR_UNSUPPORTEDFUNCTION, and out-of-range values throw ERR_WRONGPARAMETERVALUE.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Km216hc200dpiPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1b, 0x69 };
    /**
     * Written by eject mode 0, after the three commands that cut also sends.
     */
    public static final int[] ejectSequence = { 0x1D, 0x65, 0x05 };

    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0xaa, 0x215 }; // 170, 533

    public Km216hc200dpiPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom KM216HC 200dpi";
        this.pageWidth = 1600;
        this.resolution = 200;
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
        // Mode 0 sends three shared commands, then fullCutSequence. Mode 1 is refused as
        // unsupported, and other values throw ERR_WRONGPARAMETERVALUE.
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

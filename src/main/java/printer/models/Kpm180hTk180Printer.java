/*
 * Configures the KPM180H/TK180 model ID. Page width and resolution are chosen at construction from
 * features.is300Dpi, after a first loadFeatures call. Name, inversion and compression are then
 * set, followed by a second loadFeatures. The align method writes fixed sequences. Cut and eject
 * accept mode 0 only, each sending three shared commands before its own sequence.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import logging.Logger;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Kpm180hTk180Printer extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1c, 0xc0, 0x31, 0x1c, 0xc0, 0x30 };
    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] ejectSequence = { 0x1D, 0x65, 0x05 };

    public static final int[] modelIds = { 0x208 }; // 520

    public Kpm180hTk180Printer(int areaId, BasePrinter channel) {
        super(areaId, channel);
        // Assigned before the first loadFeatures call, whose effect on features is read by the
        // branch below.
        supportsGetFeatures = true;
        loadFeatures();
        // A 300 dpi unit gets a 976 page width at 300 resolution; otherwise it gets 640 at 204.
        // The chosen case is logged.
        if (this.features.is300Dpi) {
            this.pageWidth = 976;
            this.resolution = 300;
            Logger.info("300 dpi printer version");
        } else {
            this.pageWidth = 640;
            this.resolution = 204;
            Logger.info("200 dpi printer version");
        }

        this.printerName = "Custom KPM180H/TK180";
        this.invertImage = true;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        // loadFeatures runs a second time, now after pageWidth, resolution, name, inversion and
        // compression have all been set.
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
        // Mode 0 sends three shared commands, then fullCutSequence. Out-of-range modes throw
        // ERR_WRONGPARAMETERVALUE before writing.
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

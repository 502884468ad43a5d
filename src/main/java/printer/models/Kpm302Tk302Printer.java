/*
 * Configures the KPM302/TK302 model ID. The constructor calls loadFeatures, reads
 * features.is300Dpi to pick page width and resolution, sets name, inversion and FE_RLE
 * compression, then calls loadFeatures again. The align method writes one of two fixed sequences.
 * The cut method accepts mode 0 only, sending three shared commands and fullCutSequence.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import logging.Logger;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Kpm302Tk302Printer extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x1c, 0xc0, 0x31, 0x1c, 0xc0, 0x30 };
    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    public static final int[] modelIds = { 0x75 }; // 117

    public Kpm302Tk302Printer(int areaId, BasePrinter channel) {
        super(areaId, channel);
        // Set before the first loadFeatures call, and the is300Dpi branch reads features right
        // after that call.
        supportsGetFeatures = true;
        loadFeatures();
        // A 300 dpi unit gets a 960 page width at 300 resolution, otherwise 640 at 204, and the
        // choice is logged. The 960 width differs from the 976 used by the KPM180H/TK180 driver.
        if (this.features.is300Dpi) {
            this.pageWidth = 960;
            this.resolution = 300;
            Logger.info("300 dpi printer version");
        } else {
            this.pageWidth = 640;
            this.resolution = 204;
            Logger.info("200 dpi printer version");
        }
        this.printerName = "Custom KPM302/TK302";
        this.invertImage = true;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        // Second loadFeatures call, made after every field above has been assigned.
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
        // Mode 0 sends three shared commands, then fullCutSequence. Values other than 0 and 1
        // throw ERR_WRONGPARAMETERVALUE before writing.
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

/*
 * Configures the ECR Touch model IDs and sends their cut commands. The constructor fixes a 448
 * page width, 204 resolution, no inversion and FE_RLE compression, then calls loadFeatures last.
 * Both full and partial cut are supported. Each sends the same three PrinterCommands sequences
 * ahead of its own cut sequence.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class EcrTouchPrinter extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x0a, 0x1b, 0x69 };
    /**
     * Written by cut mode 1, while fullCutSequence is written by mode 0.
     */
    public static final int[] partialCutSequence = { 0x1b, 0x6d };

    public static final int[] modelIds = { 0x209, 0x210 };  // 521, 528

    public EcrTouchPrinter(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom ECR Touch";
        this.pageWidth = 448;
        this.resolution = 204;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        loadFeatures();
    }

    @Override
    public void cut(int cutMode) throws CustomException {
        // The two branches send the three shared commands in the same order, each as its own
        // channel write. They differ only in the final sequence. Any mode other than 0 or 1 throws
        // ERR_WRONGPARAMETERVALUE before anything is written.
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

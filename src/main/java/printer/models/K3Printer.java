/*
 * Configures three K3 model IDs with a 576 page width at 204 resolution, FE_RLE and no inversion,
 * calling loadFeatures last. It writes align, cut and cash drawer commands to the channel. Cut
 * supports full and partial modes. openCashDrawer validates all three arguments, builds the pin
 * sequence plus two timing bytes in a ByteBuilder, and sends them in one write.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class K3Printer extends CustomPrinterDriver {
    public static final int[] fullCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x1c, 0xc0, 0x31, 0x1c, 0xc0, 0x30 };
    /**
     * Differs from fullCutSequence in a single byte, 0x32 where full has 0x31.
     */
    public static final int[] partialCutSequence = { 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x1c, 0xc0, 0x32, 0x1c, 0xc0, 0x30 };

    public static final int[] alignLeftSequence = { 0x1D, 0xF6 };
    public static final int[] alignRightSequence = { 0x1D, 0xF8 };

    /**
     * openCashDrawer picks one of these two prefixes by pin number and appends the timing bytes
     * after it.
     */
    public static final int[] cashDrawerPin0Sequence = { 0x1b, 0x70, 0x00 };
    public static final int[] cashDrawerPin1Sequence = { 0x1b, 0x70, 0x01 };

    public static final int[] modelIds = { 0x20A, 0x278, 0x284 }; // 522, 632, 644

    public K3Printer(int areaId, BasePrinter channel) {
        super(areaId, channel);
        this.printerName = "Custom K3";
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
        // Both modes write the three shared commands and then their cut sequence, as four channel
        // writes. Other modes throw before writing.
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

    @Override
    public void openCashDrawer(int pinNumber, int onTime, int offTime) throws CustomException {
        // The accepted range is 0 to 510 inclusive; halving maps it onto 0 to 255.
        if (onTime > 510 || onTime < 0) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (offTime > 510 || offTime < 0) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

        ByteBuilder buf = new ByteBuilder();
        if (pinNumber == 0) {
            buf.append(cashDrawerPin0Sequence);
        } else if (pinNumber == 1) {
            buf.append(cashDrawerPin1Sequence);
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

        // need to divide pulse on/off by 2
        onTime = onTime >> 1;
        offTime = offTime >> 1;

        // After the shift, 510 becomes 255 and 301 becomes 150, so odd times round down before
        // being appended after the pin prefix.
        buf.appendByte(onTime); // on time
        buf.appendByte(offTime); // off time
        // The whole drawer command goes out in a single channel write, unlike cut, which uses
        // four.
        channel.write(buf.toByteArray());
    }
}

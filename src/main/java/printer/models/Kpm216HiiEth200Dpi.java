/*
 * Turns align, cut, eject and present requests for one printer model into fixed command bytes
 * written to the inherited channel. The constructor sets page width, resolution, image inversion
 * and FE_RLE compression, then calls loadFeatures() once those fields hold this model's values.
 * Cut, eject and present each write the same three PrinterCommands sequences before their own
 * bytes, while align sends its bytes alone. Every rejected argument raises CustomException before
 * any byte is written.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Kpm216HiiEth200Dpi extends CustomPrinterDriver {

    public static final int[] modelCode = new int[] {0x9A};

    public static final int[]
            cutCommand = new int[]{0x1B, 0x69},
            ejectCommand = new int[]{0x1D, 0x65, 0x05},
            ejectAltCommand = new int[]{0x1D, 0x65, 0x02},
            presentCommand = new int[]{0x1D, 0x65, 0x03},
            alignLeftCommand = new int[]{0x1D, 0xF6},
            alignCenterCommand = new int[]{0x1D, 0xF8};

    /**
     * Every model field is assigned first, so loadFeatures() runs with a page width of 1600 and a
     * resolution of 200 already in place.
     */
    public Kpm216HiiEth200Dpi(int model, BasePrinter printer) {
        super(model, printer);

        this.printerName = "Custom KPM216HII-ETH 200dpi";
        this.pageWidth = 1600;
        this.resolution = 200;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;

        loadFeatures();
    }

    @Override
    public void align(int value) throws CustomException {

        // Only 0 (left) and 1 (center) are accepted; anything else throws ERR_WRONGPARAMETERVALUE
        // and nothing is sent.
        switch (value) {
            case 0:
                channel.write(ByteUtils.toBytes(alignLeftCommand));
                break;
            case 1:
                channel.write(ByteUtils.toBytes(alignCenterCommand));
                break;
            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void cut(int action) throws CustomException {
        // Action 0 cuts. Action 1 is rejected as unsupported with its own message, and other
        // values are rejected as parameter errors.
        switch (action) {
            case 0:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(cutCommand));
                break;

            case 1:
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");

            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void eject(int action) throws CustomException {
        // Actions 0 and 1 send the same prefix, and their eject sequences differ only in the last
        // byte.
        switch (action) {
            case 0:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(ejectCommand));
                break;

            case 1:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(ejectAltCommand));
                break;

            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void present(int offset) throws CustomException {
        ByteBuilder builder;
        int units;

        if (offset > 0) {
            // offset in dots, rounded up to units of 8
            units = offset / 8;

            // Rounds a partial unit up: offset 20 gives 20 / 8 = 2 with remainder 4, so units
            // becomes 3.
            if (offset % 8 != 0) units++;

            // units has to fit the single count byte. Offsets up to 2040 pass, while 2041 rounds
            // to 256 and is refused, as are zero and negative offsets.
            if (units > 255)
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

        } else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

        builder = new ByteBuilder();
        builder.append(presentCommand);
        builder.appendByte(units);

        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
        channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
        channel.write(builder.toByteArray());
    }
}

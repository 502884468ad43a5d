/*
 * Translates align, cut, eject, timed eject and present requests for one printer model into
 * command bytes written to the inherited channel. The constructor fixes page width, resolution and
 * compression before calling loadFeatures(). Cut and eject paths write the shared PrinterCommands
 * prefix first. ejectWithTimeout falls back to eject() for short timeouts and otherwise builds a
 * command carrying a seconds count. present ignores its offset and sends a fixed sequence alone.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class Modus3 extends CustomPrinterDriver {

    public static final int[] modelCode = new int[] {0x267, 0x25D, 0x23B};

    /**
     * ejectWithCountCommand is incomplete on its own and gets one count byte appended at run time;
     * the other sequences are sent as they stand.
     */
    public static final int[]
            cutFullCommand = new int[]{0x1B, 0x69},
            cutPartialCommand = new int[]{0x1B, 0x6D},
            alignLeftCommand = new int[]{0x1D, 0xF6},
            alignCenterCommand = new int[]{0x1D, 0xF8},
            ejectCommand = new int[]{0x1C, 0x50, 0x00, 0x00},
            ejectWithCountCommand = new int[]{0x1C, 0x50, 0x01},
            retractCommand = new int[]{0x1C, 0x50, 0x01, 0x00};

    /**
     * Fields are assigned before loadFeatures() runs, so it sees a page width of 640 and a
     * resolution of 204.
     */
    public Modus3(int model, BasePrinter printer) {
        super(model, printer);

        this.printerName = "Modus 3";
        this.pageWidth = 640;
        this.resolution = 204;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;

        loadFeatures();
    }


    @Override
    public void align(int value) throws CustomException {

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

        // Action 0 sends the full cut sequence and action 1 the partial one, both after the shared
        // prefix; other values throw without writing.
        switch (action) {
            case 0:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(cutFullCommand));
                break;

            case 1:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(cutPartialCommand));
                break;

            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

    }

    @Override
    public void eject(int action) throws CustomException {

        // Only action 0 ejects. Action 1 raises ERR_UNSUPPORTEDFUNCTION with a message, and any
        // other value is a parameter error.
        switch (action) {
            case 0:
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                channel.write(ByteUtils.toBytes(ejectCommand));
                break;

            case 1:
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");

            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public void ejectWithTimeout(int action, int millis) throws CustomException {
        ByteBuilder timeoutBuilder;

        // Any timeout under one second, including zero or negative values, is handed to
        // eject(action), so that method's rules for action apply.
        if (millis < 1000) eject(action);
        else {
            // timeout is sent in whole seconds
            millis /= 1000;

            // Division truncates, so 2500 ms is sent as 2 and 255999 ms as 255, while 256000 ms
            // and above are refused. This check runs before action is examined, so action 1 with
            // such a timeout reports a parameter error rather than unsupported.
            if (millis > 255) throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

            switch (action) {
                case 0:
                    timeoutBuilder = new ByteBuilder();
                    // The count byte follows ejectWithCountCommand to form four bytes; the builder
                    // is filled before the prefix is written but sent after it.
                    timeoutBuilder.append(ejectWithCountCommand);
                    timeoutBuilder.appendByte(millis);
                    channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_BANG_0));
                    channel.write(ByteUtils.toBytes(PrinterCommands.CMD_GS_BANG_0));
                    channel.write(ByteUtils.toBytes(PrinterCommands.CMD_ESC_LINE_SPACING_64));
                    channel.write(timeoutBuilder.toByteArray());
                    break;

                case 1:
                    throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");

                default:
                    throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
    }

    @Override
    public void present(int offset) throws CustomException {
        // The offset argument is not used, and the fixed retractCommand bytes go out without the
        // shared prefix.
        channel.write(ByteUtils.toBytes(retractCommand));
    }
}

/*
 * Maps align, cut and cash-drawer requests for a model flagged as having a scanner onto fixed byte
 * sequences written to the inherited channel. The constructor sets page and ticket widths,
 * resolution, compression, the scanner and feature-query flags and a barcode list, then calls
 * loadFeatures(). Cut writes the shared PrinterCommands prefix ahead of its own bytes, while align
 * and the drawer pulse are written without it. Bad arguments raise CustomException before any
 * bytes leave.
 */
package printer.models;

import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter;
import app.util.ByteBuilder;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class KubeScanner extends CustomPrinterDriver {

    public static final int[] modelCode = new int[] {0x83, 0x200, 0x201, 0x21F, 0x25A, 0x25C};

    /**
     * Both cut sequences share the four leading 10 bytes and the last three bytes; only the
     * seventh byte differs between full and partial.
     */
    public static final int[]
            cutFullCommand = new int[]{10, 10, 10, 10, 0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30},
            cutPartialCommand = new int[]{10, 10, 10, 10, 0x1C, 0xC0, 0x32, 0x1C, 0xC0, 0x30},
            alignLeftCommand = new int[] {0x1D, 0xF6},
            alignCenterCommand = new int[] {0x1D, 0xF8};

    /**
     * Each drawer prefix is completed at run time by two timing bytes appended in openCashDrawer.
     */
    public static final int[]
            drawerPin0Command = new int[] {0x1B, 0x70, 0x00},
            drawerPin1Command = new int[] {0x1B, 0x70, 0x01};

    /**
     * All fields, including the two barcode entries, are set before loadFeatures() runs;
     * ticketWidth 256 is held apart from the page width of 608.
     */
    public KubeScanner(int model, BasePrinter printer) {
        super(model, printer);

        this.printerName = "Custom KUBE Scanner";
        this.pageWidth = 608;
        this.resolution = 204;
        this.invertImage = false;
        this.renderOptions = ImagePrinter.Compression.FE_RLE;
        this.supportsGetFeatures = true;
        this.scannerAvailable = true;
        this.ticketWidth = 256;

        this.supportedBarcodes = new int[] {-6, -9};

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
        // Action 0 selects the full sequence and action 1 the partial one, each after the shared
        // prefix; other values throw and write nothing.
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
    public void openCashDrawer(int pin, int onTime, int offTime) throws CustomException {
        ByteBuilder commandBuffer;

        // Both times are range-checked before the pin is looked at, so a bad time is reported even
        // when the pin is also bad.
        if (onTime <= 510 && onTime >= 0) {

            if (offTime <= 510 && offTime >= 0) {
                commandBuffer = new ByteBuilder();

                switch (pin) {
                    case 0:
                        commandBuffer.append(drawerPin0Command);
                        break;
                    case 1:
                        commandBuffer.append(drawerPin1Command);
                        break;
                    // An unknown pin throws after the builder exists but before any write, so the
                    // channel receives nothing.
                    default:
                        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
                }

                // pulse times are sent in 2 ms units
                onTime >>= 1;
                offTime >>= 1;

                // After halving, 510 becomes 255, the largest value one byte holds; odd inputs
                // round down, so 101 is sent as 50.
                commandBuffer.appendByte(onTime);
                commandBuffer.appendByte(offTime);

                // The five-byte command is sent in one write, without the prefix used by cut.
                channel.write(commandBuffer.toByteArray());

            } else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

        } else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

    }
}

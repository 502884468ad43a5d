/*
 * Drives a 384-dot model that uses SINGLE_LINE rendering instead of FE_RLE. It answers id and
 * status queries from one-byte replies. getPrinterFullStatusBuffer expands its one status byte
 * into the four-byte layout via expandStatus and logs the result in hex. Unlike most drivers here,
 * cut sends fullCutCommand with no preamble.
 */
package printer.models;

import logging.Logger;
import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.raster.ImagePrinter.Compression;
import app.util.ByteUtils;
import it.custom.printer.api.android.CustomException;

public class SPrintPrinter extends CustomPrinterDriver {
    public static final int[] statusCodes = {0x50, 0x54, 0x60, 0x61, 0x53, 0x55};
    public static final int[] fullCutCommand = {0x0a, 0x0a};

    public SPrintPrinter(int printerCode, BasePrinter printer) {
        super(printerCode, printer);
        printerName = "Custom S'Print";
        pageWidth = 384;
        resolution = 204;
        invertImage = false;
        renderOptions = Compression.SINGLE_LINE;
        loadFeatures();
    }

    // Maps the one-byte status reply onto the four-byte full status layout
    public final byte[] expandStatus(byte code) {
        byte[] expandedStatus = new byte[4];
        // This needs both conditions together: 0x04 or 0x08 sets the bit, but 0x05 does not
        // because a low bit is also set.
        if ((code & 0x03) == 0x00 && (code & 0x0c) != 0x00) {
            expandedStatus[0] |= 0x01;
        }
        if ((code & 0x20) != 0x00) {
            expandedStatus[2] |= 0x01;
        }
        if ((code & 0x40) != 0x00) {
            expandedStatus[2] |= 0x08;
        }

        return expandedStatus;
    }

    @Override
    public void cut(int cutType) throws CustomException {
        if(cutType==0) {
            // Only fullCutCommand is written here; the three PrinterCommands sequences that other
            // drivers send first are not.
            channel.write(ByteUtils.toBytes(fullCutCommand));
        }
        else if(cutType==1) {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    @Override
    public int getPrinterId() throws CustomException {
        // The read buffer is cleared first so a leftover byte from an earlier reply is not taken
        // as the id. The single reply byte is returned unsigned, giving 0..255.
        clearReadBuffer();
        return ByteUtils.toUnsigned(readBytes(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_ID_MODEL), 1)[0]);
    }


    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException {
        clearReadBuffer();
        byte[] status = readBytes(ByteUtils.toBytes(PrinterCommands.CMD_PRINTER_VERSION), 1);
        // The buffer is cleared again after the one-byte read so any further reply bytes do not
        // reach the next query.
        clearReadBuffer();
        byte[] status2 = expandStatus(status[0]);
        // Builds a space-separated hex string of the four expanded bytes for the log line; it does
        // not affect the returned array.
        String str = "";
        for (int i=0; i<4; ++i) {
            str += " " + ByteUtils.toHexByte(status2[i]);
        }
        Logger.info("Status :" + str);

        return status2;
    }
}

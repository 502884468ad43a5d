/*
 * Turns an Android bitmap or a run of column bytes into 1-bit rows held in a PixelMatrix, then
 * streams those rows to a BasePrinter as raster command bytes. printBitmap and printCommandData
 * check their arguments, resolve the left-margin codes to pixels, build the page and rasterize it
 * (by error diffusion, a fixed threshold or byte replication). They then pass the matrix to one of
 * three senders, chosen by Compression. Each sender writes a page header, encodes each row with
 * its encodeRow method, skips or marks rows whose lastSet is -1, and flushes its buffer once it
 * reaches FLUSH_THRESHOLD bytes.
 */
package app.raster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import it.custom.printer.api.android.CustomException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import logging.Logger;
import app.printer.net.BasePrinter;
import app.printer.net.PrinterCommands;
import app.util.ByteBuilder;
import app.util.ByteUtils;

public class ImagePrinter {

    /**
     * Top margin used when a negative one is passed, and the extra width added to the page when
     * sendPageWidth is set.
     */
    public static final int DEFAULT_MARGIN = 16;

    public static final int ALIGN_LEFT = 0;

    /**
     * Buffer size in bytes (204800) at which a sender writes its accumulated request to the
     * printer and clears it. The check runs after a row is appended, so a single write can be
     * larger than this.
     */
    public static final int FLUSH_THRESHOLD = 200 * 1024;

    public enum Compression{
        /**
         *	No compression
         */
        NONE,

        /**
         *	FE_RLE compression
         */
        FE_RLE,

        /**
         *	No compression (single line method)
         */
        SINGLE_LINE;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Compression[] all(){
            return new Compression[]{NONE,FE_RLE,SINGLE_LINE};
        }
    }

    // Reset
    public static final int[] CMD_CANCEL = new int[] {0x18};
    /**
     * Written as a separate write after the page by both print methods when enableShift is set.
     */
    public static final int[] CMD_MOTION_UNITS = new int[] {0x1D, 0x50, 0, 0};

    // GAM Header
    public static final int[] CMD_GAM_HEADER = new int[]{0x1B, 0x2A, 0x74};

    // Set Flag
    public static final int[] CMD_SET_FLAG = new int[]{0x52};

    // Page Size Commands
    public static final int[] CMD_PAGE_HEIGHT = new int[] {0x1b, '&', 'l'};

    // Orientation
    public static final int[] CMD_FLAG_NORMAL = new int[]{0x50};
    /**
     * Chosen by the page senders when pageModeRoll is true; otherwise CMD_FLAG_NORMAL follows the
     * page height.
     */
    public static final int[] CMD_FLAG_INVERTED = new int[]{0x52};

    /**
     * Followed by the width value and CMD_WIDTH_END, and sent only by sendRlePage and
     * sendUncompressedPage when sendPageWidth is set.
     */
    public static final int[] CMD_PAGE_WIDTH = new int[]{0x1b, '&', 'l'};
    public static final int[] CMD_WIDTH_END = new int[]{0x54};

    // Compression commands
    public static final int[] CMD_COMPRESS_NONE = new int[]{0x1b, 0x2a, 0x62, 0x30, 0x4D};
    /**
     * Selected by sendRlePage; both page senders switch back to CMD_COMPRESS_NONE before
     * CMD_PAGE_END.
     */
    public static final int[] CMD_COMPRESS_RLE = new int[]{0x1b, 0x2a, 0x62, 0x32, 0x4D};

    // Horizontal positioning commands

    public static final int[] CMD_MOVE_X = new int[]{0x1b, 0x2a, 0x70};
    /**
     * CMD_MOVE_X and CMD_MOVE_Y hold the same bytes; only the terminator sent after the value,
     * this one or CMD_LINE_FEED_Y, differs between the two moves.
     */
    public static final int[] CMD_EXEC_X = new int[]{0x58};

    // Vertical positioning commands

    public static final int[] CMD_MOVE_Y = new int[]{0x1b, 0x2a, 0x70};
    public static final int[] CMD_LINE_FEED_Y = new int[]{0x59};

    // Line data
    public static final int[] CMD_BITMAP_PREFIX = new int[]{0x1b, 0x2a, 0x62};
    /**
     * A row record is CMD_BITMAP_PREFIX, then the data byte count via appendValue, then this byte,
     * then the data bytes.
     */
    public static final int[] CMD_BITMAP_END = new int[]{0x57};
    /**
     * A complete row record with one zero data byte; sendUncompressedPage emits it for each row
     * with no set bit, so every bitmap row still gets a record.
     */
    public static final int[] CMD_EMPTY_ROW = new int[]{0x1b, 0x2a, 0x62, 0x31, 0x57, 0x00};

    // Print
    public static final int[] CMD_PAGE_END = new int[]{0x1b, 0x2a, 0x72, 0x42};

    /* SINGLE LINE COMMANDS */
    public static final int[] CMD_RASTER_ROW = new int[]{0x1b, 0x41};

    /**
     * Single-line row header, followed by one byte holding the data length and then the data; only
     * encodeRowRawLong writes it.
     */
    public static final int[] CMD_TYPE_W = new int[]{0x1d, 0x57};

    /**
     * Scales and places image on a white canvas maxWidth wide, converts it to 1-bit rows and sends
     * it. widthOption picks scaling: 0 keeps the original size, 1 fills the width right of the
     * margin, 2 scales to printWidth. leftMargin is in pixels, where -1 centres and -2
     * right-aligns. Returns the printed height in rows, or -1 when skipped as all white.
     */
    public static int printBitmap(BasePrinter printer,
                                  Compression compression, Bitmap image, int resolution, int leftMargin, int widthOption,
                                  int printWidth, int maxWidth, boolean sendPageWidth, int imgTopMargin,
                                  boolean skipIfTotallyWhite, int colorMode, int[] threshold, boolean pageModeRoll, boolean enableShift)
            throws CustomException {

        if (image == null) {
            throw new CustomException(CustomException.ERR_WRONGPICTURE, "image Null");
        }

        // Only 0, 1 and 2 are scaling modes; any other value is rejected before any bitmap work.
        if (widthOption < 0 || widthOption > 2) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

        // In mode 2 a non-positive printWidth falls back to the image width, and the result must
        // then lie in 1..maxWidth.
        if (widthOption == 2) {
            if (printWidth <= 0) {
                printWidth = image.getWidth();
                Logger.log("imgWidth = 0. Forced to Image Width: " + printWidth);
            }
            if (printWidth < 1 || printWidth > maxWidth) {throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);}
        }

        // Resolves the margin codes to pixels. For centring in mode 0, maxWidth 576 and an image
        // 400 wide give (576 - 400) / 2 = 88. In mode 1 the image fills all space right of the
        // margin, so both centre and right become 0.
        if (leftMargin == 0) {
            leftMargin = ALIGN_LEFT;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: " + leftMargin);
        } else if (leftMargin == -1) {
            if (widthOption == 0) {
                leftMargin = ((maxWidth - image.getWidth()) / 2);
            } else if (widthOption == 1) {
                leftMargin = ALIGN_LEFT;
            } else if (widthOption == 2) {
                leftMargin = ((maxWidth - printWidth) / 2);
            }
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: " + leftMargin);
        } else if (leftMargin == -2) {
            if (widthOption == 0) {
                // With maxWidth 576 and an image 400 wide this gives 176; an image wider than
                // maxWidth gives a negative margin, which the next check rejects.
                leftMargin = maxWidth - image.getWidth();
            } else if (widthOption == 1) {
                leftMargin = ALIGN_LEFT;
            } else if (widthOption == 2) {
                leftMargin = maxWidth - printWidth;
            }
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: " + leftMargin);
        }

        // The resolved margin must lie in 0..maxWidth-1; other negative codes such as -3 also fail
        // here.
        if (leftMargin < 0 || leftMargin > maxWidth - 1) {throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);}

        // In mode 2 the scaled image must also end within the page; for example, margin 200 plus
        // printWidth 400 exceeds 576 and throws.
        if (widthOption == 2 && ((leftMargin + printWidth) > maxWidth)) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }

        Bitmap outputBitmap = null;

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        int height = 0;

        // Each mode builds a maxWidth-wide ARGB page that is painted white first, so pixels
        // outside the image read as white and rasterize as unset bits.
        switch(widthOption){
            case 0: //Original size
                height = imgHeight;
                outputBitmap = Bitmap.createBitmap(maxWidth, height,
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(outputBitmap);
                canvas.drawARGB(0xFF,0xFF,0xFF,0xFF);//draw white

                // The image is drawn at its own size at the margin; anything past maxWidth or the
                // page height is clipped by the canvas.
                canvas.drawBitmap(image, leftMargin, 0, null);
                break;

            case 1://Scale to the remaining width
                // Height keeps the aspect ratio using integer division: a 300x200 image with
                // margin 0 and maxWidth 576 gives 200 * 576 / 300 = 384 rows.
                height = imgHeight * (maxWidth - leftMargin) / imgWidth;

                outputBitmap = Bitmap.createBitmap(maxWidth, height,
                        Bitmap.Config.ARGB_8888);

                Canvas canvasR = new Canvas(outputBitmap);
                canvasR.drawARGB(0xFF,0xFF,0xFF,0xFF);//draw white

                Bitmap mutableResizedR = Bitmap.createScaledBitmap(image, maxWidth - leftMargin, height, false);
                canvasR.drawBitmap(mutableResizedR, leftMargin, 0, null);
                mutableResizedR.recycle();

                break;

            case 2:
                //Given width keep proportions
                height = (printWidth * imgHeight / imgWidth);
                //Boundary check
                if(printWidth > maxWidth) printWidth = maxWidth;

                outputBitmap = Bitmap.createBitmap(maxWidth, height,
                        Bitmap.Config.ARGB_8888);

                Canvas canvasRS = new Canvas(outputBitmap);
                canvasRS.drawARGB(0xFF,0xFF,0xFF,0xFF);//draw white

                Bitmap mutableResized = Bitmap.createScaledBitmap(image, printWidth, height, false);
                canvasRS.drawBitmap(mutableResized, leftMargin, 0, null);
                mutableResized.recycle();
                break;
        }

        Logger.log("New Output Image : " + outputBitmap.getWidth() + " x " + outputBitmap.getHeight());

        Logger.log("Left Margin: " + leftMargin);

        PixelMatrix rasterized = null;

        // colorMode 0 dithers, -1 thresholds at threshold[0], and any other value throws. Both
        // converters return null only when skipIfTotallyWhite is set and no pixel came out dark.
        switch(colorMode){
            case 0: //Dither
                rasterized = ditherBitmap(outputBitmap, skipIfTotallyWhite);
                break;
            case -1: //Threshold
                rasterized = thresholdBitmap(outputBitmap, skipIfTotallyWhite,threshold[0]);
                break;
            default:
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

        }

        Logger.log("Converted to BW");

        // Returns -1 before anything has been written to the printer.
        if(skipIfTotallyWhite && rasterized == null){

            Logger.log("Image totally white");
            return -1;
        }

        Logger.log("Start send data to printer");

        // If compression matches none of the three branches, no page data is sent, but the method
        // still recycles the page and returns the height.
        if(compression == Compression.NONE){
            Logger.log("Compression : NONE");
            sendUncompressedPage(printer, outputBitmap, rasterized, resolution, sendPageWidth, imgTopMargin, pageModeRoll);
        } else if(compression == Compression.FE_RLE){
            Logger.log("Compression : FE-RLE");
            sendRlePage(printer, outputBitmap, rasterized, resolution, sendPageWidth, imgTopMargin, pageModeRoll);
        } else if(compression == Compression.SINGLE_LINE){
            Logger.log("Compression : NONE (SINGLE LINE)");
            sendSingleLinePage(printer, outputBitmap, rasterized, resolution, sendPageWidth, imgTopMargin);
        }

        if(enableShift){
            printer.write(ByteUtils.toBytes(CMD_MOTION_UNITS));
        }
        // Recycled only after the senders have run, because they read the page's height and width.
        outputBitmap.recycle();
        Logger.log("End send data to printer");
        return height;

    }

    /**
     * Prints raw column bytes: each byte of columns is 8 pixels, repeated on each of height rows.
     * leftMargin is in pixels, where -1 centres and -2 right-aligns the 8 * size() pixel width.
     */
    public static void printCommandData(BasePrinter printer,
                                        Compression compression, ByteBuilder columns, int resolution, int height, int leftMargin,
                                        int maxWidth, boolean sendPageWidth, int imgTopMargin,
                                        boolean pageModeRoll, Boolean enableShift)
            throws CustomException {

        if (columns == null) {
            throw new CustomException(CustomException.ERR_DATABARCODE, "Data Null");
        }

        if (leftMargin == 0) {
            leftMargin = ALIGN_LEFT;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: " + leftMargin);
        } else if (leftMargin == -1) {
            // Centring uses 8 pixels per data byte: 40 bytes (320 pixels) on maxWidth 576 gives
            // (576 - 320) / 2 = 128.
            leftMargin = ((maxWidth - columns.size() * 8) / 2);
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: " + leftMargin);
        } else if (leftMargin == -2) {
            leftMargin = maxWidth - columns.size() * 8;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: " + leftMargin);
        }

        if (leftMargin < 0 || leftMargin > maxWidth - 1) {throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);}

        // The page width includes the margin; for example, margin 128 plus 40 bytes gives 448.
        int imgWidth = leftMargin + 8 * columns.size();

        Logger.log("New Output Image : " + imgWidth + " x " + height);

        Logger.log("Left Margin: " + leftMargin);

        PixelMatrix rasterized = rasterizeCommands(columns, height, leftMargin);

        Logger.log("Converted to BW");

        // blankPage supplies only the dimensions that the senders read (height for the row loop,
        // width for the optional page width); its pixels are never rasterized.
        Bitmap blankPage = Bitmap.createBitmap(imgWidth, height,
                Bitmap.Config.ARGB_8888);

        Logger.log("Start send data to printer");

        if(compression == Compression.NONE){
            Logger.log("Compression : NONE");
            sendUncompressedPage(printer, blankPage, rasterized, resolution, sendPageWidth, imgTopMargin, pageModeRoll);
        } else if(compression == Compression.FE_RLE){
            Logger.log("Compression : FE-RLE");
            sendRlePage(printer, blankPage, rasterized, resolution, sendPageWidth, imgTopMargin, pageModeRoll);
        } else if(compression == Compression.SINGLE_LINE){
            Logger.log("Compression : NONE (SINGLE LINE)");
            sendSingleLinePage(printer, blankPage, rasterized, resolution, sendPageWidth, imgTopMargin);
        }

        if(enableShift){
            printer.write(ByteUtils.toBytes(CMD_MOTION_UNITS));
        }


        Logger.log("End send data to printer");

    }

    /**
     * Converts an ARGB_8888 bitmap into 1-bit rows using error diffusion. A pixel whose luminance
     * plus carried error is at most 0x80 becomes a set (dark) bit, and its error is spread 7/16
     * right, 3/16 down-left, 5/16 down and 1/16 down-right. Bits are packed most significant
     * first, 8 pixels per PixelMatrix column. Returns null when skip is set and no bit was set.
     */
    public static PixelMatrix ditherBitmap(Bitmap input, boolean skip) {

        int inpWidth = input.getWidth();
        int inpHeight = input.getHeight();

        Logger.log("Create imageOutColors");

        PixelMatrix colorsFE = new PixelMatrix(inpWidth, inpHeight);

        Logger.log("Create imageOutColors End");

        Logger.log("Create dErr");

        // derr[x][0] holds the error for the current row and derr[x][1] the error for the next;
        // two rows are enough because error flows only one row down.
        int derr[][] = new int[inpWidth][2];

        for (int x = 0; x < inpWidth; x++) {
            derr[x][0] = 0;
            derr[x][1] = 0;

        }

        Logger.log("Create dErr End");

        int threshold = 0x80;

        Logger.log("Threshold: " + threshold);

        boolean byteAdded = false;

        // The buffer is exactly height * rowBytes, the size copyPixelsToBuffer fills; each pixel
        // takes 4 bytes, and the first three feed luminance.
        ByteBuffer bb = ByteBuffer.allocate(inpHeight * input.getRowBytes());

        input.copyPixelsToBuffer(bb);

        byte[] array = bb.array();

        Logger.log("Start Dithering");

        for (int y = 0; y < inpHeight; y++) {

            // Rows are located by getRowBytes rather than width * 4, so any padding at the end of
            // a row is skipped.
            int pixelY = y * input.getRowBytes();
            int adder = 0x80;
            int mask = 0x00;
            int mappedByte = 0;

            //Move the next-row errors into the current row
            for (int x = 0; x < inpWidth; x++) {
                derr[x][0] = derr[x][1];
                derr[x][1] = 0;
            }

            for (int x = 0; x < inpWidth; x++) {

                int index = pixelY + x*4;

                int lum = luminance(array[index],array[index+1],array[index+2]);

                // Pure black (0) and pure white (255) ignore carried error, so solid areas stay
                // solid instead of picking up stray dots.
                if(lum != 0 && lum != 255) {
                    lum = lum + derr[x][0];
                }

                // After this branch, lum is the pixel's error: a dark pixel keeps lum as a
                // positive error, and a light one becomes lum - 255. For example, lum 200 gives
                // -55, whose 7/16 share (-385 >> 4 = -25) lowers the right neighbour by 25.
                if (lum <= threshold) {
                    mask |= adder;
                    byteAdded = true;
                } else {
                    lum = lum - 255;
                }

                //Next bit
                adder = adder >> 1;

                //Byte complete --> store it (if not empty)
                if (adder == 0) {
                    adder = 0x80;
                    // Zero bytes are not stored because rows start zeroed and setPixel would not
                    // advance lastSet for them.
                    if(mask != 0) colorsFE.setPixel(mappedByte,y, mask);
                    mappedByte++;
                    mask = 0;
                }

                //(7 * err) / 16 to pixel (x + 1, y)
                if (x < inpWidth - 1) {
                    derr[x + 1][0] += (lum * 7) >> 4;
                }

                //(3 * err) / 16 to pixel(x - 1, y + 1)

                if (x > 0 && y < inpHeight - 1) {
                    derr[x - 1][1] += (lum * 3) >> 4;
                }

                //(5 * err) / 16 to pixel (x, y + 1)

                if (y < inpHeight - 1) {
                    derr[x][1] += (lum * 5) >> 4;
                }

                //(1 * err) / 16 to pixel (x + 1, y + 1)
                if (x < inpWidth - 1 && y < inpHeight - 1) {
                    derr[x + 1][1] += (lum * 1) >> 4;
                }

            }

            // Stores the trailing partial byte when the width is not a multiple of 8; its unused
            // low bits stay 0 (white). For example, width 570 leaves 2 pixels in the top two bits.
            if(mask != 0) colorsFE.setPixel(mappedByte,y, mask);
        }

        Logger.log("End Dithering");

        System.gc();

        if (skip && !byteAdded) {
            return null;
        } else {
            return colorsFE;
        }

    }

    /**
     * Uses the same packing and null-on-skip rule as ditherBitmap, but judges each pixel alone: a
     * luminance at most threshold sets the bit, and no error is carried. With threshold 128, a
     * grey of 128 turns dark and 129 stays light.
     */
    public static PixelMatrix thresholdBitmap(Bitmap input, boolean skip, int threshold) {

        int inpWidth = input.getWidth();
        int inpHeight = input.getHeight();

        Logger.log("Create imageOutColors");

        PixelMatrix colorsFE = new PixelMatrix(inpWidth, inpHeight);

        Logger.log("Create imageOutColors End");

        boolean byteAdded = false;

        Logger.log("Threshold: " + threshold);

        ByteBuffer bb = ByteBuffer.allocate(inpHeight * input.getRowBytes());

        input.copyPixelsToBuffer(bb);

        byte[] array = bb.array();

        Logger.log("Start Dithering Threshold");

        for (int y = 0; y < inpHeight; y++) {

            int pixelY = y * input.getRowBytes();
            int adder = 0x80;
            int mask = 0x00;
            int mappedByte = 0;

            for (int x = 0; x < inpWidth; x++) {

                int index = pixelY + x*4;

                int lum = luminance(array[index],array[index+1],array[index+2]);

                if (lum <= threshold) {
                    mask |= adder;
                    byteAdded = true;
                }

                //Next bit
                adder = adder >> 1;

                //Byte complete --> store it (if not empty)
                if (adder == 0) {
                    if(mask != 0) colorsFE.setPixel(mappedByte,y, mask);
                    adder = 0x80;
                    mappedByte++;
                    mask = 0;
                }

            }

            if(mask != 0) colorsFE.setPixel(mappedByte,y, mask);

        }

        Logger.log("End Dithering Threshold");

        System.gc();

        if (skip && !byteAdded) {
            return null;
        } else {
            return colorsFE;
        }

    }



    /**
     * Builds height identical rows from the input bytes, with each byte becoming one 8-pixel
     * column. The matrix width is leftMargin + 8 * size, but the margin is applied in whole bytes:
     * leftMargin 20 gives marginBytes 2, so the data starts at pixel 16. Zero bytes do not advance
     * lastSet, so trailing zero bytes are not sent.
     */
    public static PixelMatrix rasterizeCommands(ByteBuilder input, int height, int leftMargin) {

        //Add left margin if applicable

        int inpWidth = input.size();

        //Width
        inpWidth = leftMargin + inpWidth * 8;

        Logger.log("Create imageOutColors");

        PixelMatrix colorsFE = new PixelMatrix(inpWidth,height);

        Logger.log("Create imageOutColors End");

        Logger.log("Start Dithering Barcode");

        int marginBytes = leftMargin/8;

        for(int i = 0; i < input.size(); i++){
            int mask = ByteUtils.toUnsigned(input.byteAt(i));

            for (int y = 0; y < height; y++) {
                colorsFE.setPixel(i + marginBytes, y, mask);
            }

        }

        Logger.log("End Dithering Barcode");

        return colorsFE;

    }

    /**
     * A grey pixel (equal R, G and B) returns that value exactly; a coloured one uses the weights
     * 0.3, 0.59 and 0.11, truncated. For example, (255, 0, 0) gives 76.
     */
    public static int luminance(Byte r, Byte g, Byte b){

        int rU = ByteUtils.toUnsigned(r);
        int gU = ByteUtils.toUnsigned(g);
        int bU = ByteUtils.toUnsigned(b);

        if(bU != gU || gU != rU){
            return (int) (rU * 0.3 + gU * 0.59 + bU * 0.11);
        } else {
            return rU;
        }

    }

    /**
     * Writes CMD_CANCEL, the GAM header with resolution and flag, and a CMD_RASTER_ROW carrying
     * topMargin, then one CMD_TYPE_W record per non-blank row. A run of blank rows is folded into
     * one CMD_RASTER_ROW with the run length, sent only before the next printed row, so trailing
     * blank rows produce nothing. No page-height or page-end command is sent.
     */
    public static void sendSingleLinePage(BasePrinter printer, Bitmap page, PixelMatrix colors, int resolution, boolean sendPageWidth, int topMargin)
            throws CustomException {

        ByteBuilder printRequest = new ByteBuilder();

        if(topMargin < 0) topMargin = DEFAULT_MARGIN;

        printRequest.append(CMD_CANCEL);
        printRequest.append(CMD_GAM_HEADER);
        printRequest.appendValue(resolution);
        printRequest.append(CMD_SET_FLAG);
        printRequest.append(CMD_RASTER_ROW);

        // The count is sent as two bytes, high byte first: topMargin 300 becomes 0x01, 0x2C.
        printRequest.appendByte((topMargin >> 8) & 0xFF);
        printRequest.appendByte(topMargin & 0xFF);

        int skipCounter = 0;

        Logger.log("Send Data");

        for (int y = 0; y < page.getHeight(); y++) {
            /* To send the bitmap, go through it row by row; */
            ByteBuilder color = encodeRowRawLong(colors, y);

            if(color == null){
                skipCounter++;
                continue;
            } else {
                if(skipCounter != 0){
                    printRequest.append(CMD_RASTER_ROW);
                    printRequest.appendByte((skipCounter >> 8) & 0xFF);
                    printRequest.appendByte(skipCounter & 0xFF);
                    skipCounter = 0;
                }
            }

            printRequest.append(color);

            if(printRequest.size() >= FLUSH_THRESHOLD){
                printer.write(printRequest.toByteArray());
                printRequest.clear();
            }

        }

        Logger.log("Send Data End");

        printer.write(printRequest.toByteArray());

    }

    /**
     * Writes a header with CMD_PROBE_ID, the GAM header with resolution and flag, a page height of
     * bitmap rows plus topMargin, the orientation, an optional width, RLE mode, and moves to
     * topMargin vertically and 0 horizontally. Each non-blank row is then sent as an encodeRowRle
     * record. The page ends with CMD_COMPRESS_NONE and CMD_PAGE_END in the final write.
     */
    public static void sendRlePage(BasePrinter printer, Bitmap page, PixelMatrix colors, int resolution, boolean sendPageWidth, int topMargin, boolean pageModeRoll)
            throws CustomException {

        ByteBuilder printRequest = new ByteBuilder();
        ByteBuilder color;

        if(topMargin < 0) topMargin = DEFAULT_MARGIN;

        // A negative topMargin becomes 16, so a 384-row page declares a height of 400.
        int h = page.getHeight() + topMargin;

        printRequest.append(PrinterCommands.CMD_PROBE_ID);
        printRequest.append(CMD_GAM_HEADER);
        printRequest.appendValue(resolution);
        printRequest.append(CMD_SET_FLAG);
        printRequest.append(CMD_PAGE_HEIGHT);
        printRequest.appendValue(h);

        if(pageModeRoll){
            printRequest.append(CMD_FLAG_INVERTED);
        } else {
            printRequest.append(CMD_FLAG_NORMAL);
        }

        // When sendPageWidth is set, an explicit page width of the bitmap width plus DEFAULT_MARGIN
        // is sent.
        if(sendPageWidth){
            printRequest.append(CMD_PAGE_WIDTH);
            printRequest.appendValue(page.getWidth() + DEFAULT_MARGIN);
            printRequest.append(CMD_WIDTH_END);
        }

        printRequest.append(CMD_COMPRESS_RLE);

        printRequest.append(CMD_MOVE_Y);
        printRequest.appendValue(topMargin);

        printRequest.append(CMD_LINE_FEED_Y);

        printRequest.append(CMD_MOVE_X);
        printRequest.appendValue(0);

        printRequest.append(CMD_EXEC_X);

        int skipCounter = 0;

        Logger.log("Send GAM Page");

        for (int y = 0; y < page.getHeight(); y++) {
            /* To send the bitmap, go through it row by row; */
            color = encodeRowRle(colors, y);

            if(color == null){
                skipCounter++;
                continue;
            } else {
                if(skipCounter != 0) {
                    printRequest.append(CMD_MOVE_Y);
                    // This is an absolute position: if rows 10..14 are blank and topMargin is 16,
                    // the move before row 15 goes to 15 + 16 = 31, so blank rows cost no data
                    // bytes.
                    printRequest.appendValue(y + topMargin);
                    printRequest.append(CMD_LINE_FEED_Y);

                    skipCounter = 0;
                }
            }

            printRequest.append(color);

            if(printRequest.size() >= FLUSH_THRESHOLD){
                printer.write(printRequest.toByteArray());
                printRequest.clear();
            }


        }

        Logger.log("Send GAM Page End");

        printRequest.append(CMD_COMPRESS_NONE);
        printRequest.append(CMD_PAGE_END);

        printer.write(printRequest.toByteArray());

    }

    /**
     * Sends the same header and trailer as sendRlePage, but in uncompressed mode with encodeRowRaw
     * records. Blank rows are sent as CMD_EMPTY_ROW instead of a move, and the flush check runs
     * only after non-blank rows.
     */
    public static void sendUncompressedPage(BasePrinter printer, Bitmap page, PixelMatrix colors, int resolution, boolean sendPageWidth, int topMargin, boolean pageModeRoll)
            throws CustomException {

        ByteBuilder printRequest = new ByteBuilder();
        ByteBuilder color;

        if(topMargin < 0) topMargin = DEFAULT_MARGIN;

        int h = page.getHeight() + topMargin;

        printRequest.append(PrinterCommands.CMD_PROBE_ID);
        printRequest.append(CMD_GAM_HEADER);
        printRequest.appendValue(resolution);
        printRequest.append(CMD_SET_FLAG);
        printRequest.append(CMD_PAGE_HEIGHT);
        printRequest.appendValue(h);

        if(pageModeRoll){
            printRequest.append(CMD_FLAG_INVERTED);
        } else {
            printRequest.append(CMD_FLAG_NORMAL);
        }

        if(sendPageWidth){
            printRequest.append(CMD_PAGE_WIDTH);
            printRequest.appendValue(page.getWidth() + DEFAULT_MARGIN);
            printRequest.append(CMD_WIDTH_END);
        }

        printRequest.append(CMD_COMPRESS_NONE);

        printRequest.append(CMD_MOVE_Y);
        printRequest.appendValue(topMargin);

        printRequest.append(CMD_LINE_FEED_Y);

        printRequest.append(CMD_MOVE_X);
        printRequest.appendValue(0);

        printRequest.append(CMD_EXEC_X);

        Logger.log("Send GAM Page");

        for (int y = 0; y < page.getHeight(); y++) {
            /* To send the bitmap, go through it row by row; */
            color = encodeRowRaw(colors, y);

            if(color == null){
                printRequest.append(CMD_EMPTY_ROW);
            } else {
                printRequest.append(color);

                if(printRequest.size() >= FLUSH_THRESHOLD){
                    printer.write(printRequest.toByteArray());
                    printRequest.clear();
                }
            }

        }

        Logger.log("Send GAM Page End");

        printRequest.append(CMD_COMPRESS_NONE);
        printRequest.append(CMD_PAGE_END);

        printer.write(printRequest.toByteArray());

    }



    /**
     * Encodes columns 0..lastSet of a row. A byte that differs from the next is written as itself;
     * a run of n equal bytes is written as the byte twice followed by n. Runs are capped at 250 by
     * the pixelCount < 0xFF - 5 test, so longer runs are split. bytesAdded counts output bytes for
     * the header. For example, FF FF FF 00 becomes FF FF 03 00 with count 4. Returns null for a
     * row with no set bit.
     */
    public static ByteBuilder encodeRowRle(PixelMatrix input, int row) {

        ByteBuilder data = new ByteBuilder();
        ByteBuilder fullRow = new ByteBuilder();

        int bytesAdded = 0;

        // -1 is a sentinel that no stored byte can equal, since stored bytes are 0..255.
        int pixelValue = -1;
        int pixelCount = 0;

        int end = input.rows[row].lastSet;

        if(end == -1) return null;

        end = end + 1;

        for (int col = 0; col < end; col++) {

            int b = input.rows[row].bits[col];

            if (pixelValue == -1) {
                pixelCount = 1;
                pixelValue = b;
            } else if (pixelValue == b && pixelCount < (0xFF - 5)) {
                pixelCount++;
            } else {
                if(pixelCount == 1){
                    data.appendByte(pixelValue);
                    pixelValue = b;
                    pixelCount = 1;
                    bytesAdded++;
                } else {
                    data.appendByte(pixelValue);
                    data.appendByte(pixelValue);
                    data.appendByte(pixelCount);
                    bytesAdded = bytesAdded + 3;
                    pixelValue = b;
                    pixelCount = 1;
                }
            }
        }

        if(pixelCount == 1){
            data.appendByte(pixelValue);
            bytesAdded++;
        } else {
            data.appendByte(pixelValue);
            data.appendByte(pixelValue);
            data.appendByte(pixelCount);
            bytesAdded = bytesAdded + 3;
        }

        fullRow.append(CMD_BITMAP_PREFIX);
        fullRow.appendValue(bytesAdded);
        fullRow.append(CMD_BITMAP_END);

        fullRow.append(data);

        return fullRow;

    }

    /**
     * Copies columns 0..lastSet unchanged behind a CMD_BITMAP_PREFIX header that carries their
     * count, leaving off trailing zero columns. Returns null for a row with no set bit.
     */
    public static ByteBuilder encodeRowRaw(PixelMatrix input, int row) {

        ByteBuilder data = new ByteBuilder();
        ByteBuilder fullRow = new ByteBuilder();

        int bytesAdded = 0;

        int end = input.rows[row].lastSet;

        if(end == -1) return null;

        end = end + 1;

        for (int col = 0; col < end; col++) {
            int b = input.rows[row].bits[col];
            data.appendByte(b);
            bytesAdded++;
        }

        fullRow.append(CMD_BITMAP_PREFIX);
        fullRow.appendValue(bytesAdded);
        fullRow.append(CMD_BITMAP_END);

        fullRow.append(data);

        return fullRow;

    }

    /**
     * Produces the same data as encodeRowRaw but behind CMD_TYPE_W, with the count written as a
     * single byte by appendByte.
     */
    public static ByteBuilder encodeRowRawLong(PixelMatrix input, int row) {

        ByteBuilder data = new ByteBuilder();
        ByteBuilder fullRow = new ByteBuilder();

        int bytesAdded = 0;

        int end = input.rows[row].lastSet;

        if(end == -1) return null;

        end = end + 1;

        for (int col = 0; col < end; col++) {
            int b = input.rows[row].bits[col];
            data.appendByte(b);
            bytesAdded++;
        }

        fullRow.append(CMD_TYPE_W);
        fullRow.appendByte(bytesAdded);
        fullRow.append(data);

        return fullRow;

    }

    /**
     * Round-trips the bitmap through bitmap.compress into memory and
     * BitmapFactory.decodeByteArray, returning a newly decoded bitmap; with a lossy format,
     * quality sets how much detail survives.
     */
    public static Bitmap recompressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality){
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        bitmap.compress(format, quality , blob);
        byte[] bitmapdata = blob.toByteArray();
        return BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
    }
}

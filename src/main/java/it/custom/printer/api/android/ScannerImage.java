/*
 * Wraps a scanned Bitmap together with values read from a BMP header array. The two-argument
 * constructor stores a mutable copy of the bitmap, takes the width and height from that copy, and
 * reads bits per pixel from header bytes 28..29 and a signed inclination value from bytes 6..7. A
 * null bitmap throws CustomException. The header must have at least 30 bytes.
 */
package it.custom.printer.api.android;

import android.graphics.Bitmap;

import logging.Logger;

import app.util.ByteUtils;

/**
 * <p> Object containing Image parameter </p>
 */
public class ScannerImage
{
    /**
     * <p> Image Bitmap </p>
     */
    public Bitmap Image;

    /**
     * <p> Image Width </p>
     */
    public int ImageWidth;


    /**
     * <p> Image Height </p>
     */
    public int ImageHeight;

    /**
     * <p> BitsPerPixel </p>
     */
    public int ImageBitsPerPixel;

    /**
     * <p> Color number </p>
     */
    public int ImageNumColors;

    /**
     * <p> Image inclination </p>
     */
    public float ImageInclination;

    /**
     * <p> Constructor </p>
     */
    public ScannerImage()
    {
        ImageWidth = 0;
        ImageHeight = 0;
        Image = null;
        ImageBitsPerPixel = 0;
        ImageNumColors = 0;
        ImageInclination = 0.0f;
    }

    public ScannerImage(Bitmap img, byte[] bHeaderBMP) throws CustomException {
        ImageWidth = 0;
        ImageHeight = 0;
        Image = null;
        ImageBitsPerPixel = 0;
        ImageNumColors = 0;
        ImageInclination = 0.0f;
        if(img!=null) {
            // Passing true to copy makes the stored bitmap mutable and separate from the caller's
            // instance.
            Image = img.copy(img.getConfig(), true);
            ImageWidth = Image.getWidth();
            Logger.log("ImageWidth :" + ImageWidth);
            ImageHeight = Image.getHeight();
            Logger.log("ImageHeight :" + ImageHeight);
            ImageBitsPerPixel = (bHeaderBMP[28]) | ((bHeaderBMP[29]) << 8);
            Logger.log("ImageBitsPerPixel :" + ImageBitsPerPixel);
            // The color count is 2 raised to the bits per pixel; for example, 8 bpp gives 256 and
            // 1 bpp gives 2.
            ImageNumColors = 1 << ImageBitsPerPixel;
            Logger.log("ImageNumColors :" + ImageNumColors);
            // The cast to short makes the little-endian pair signed, so 0xFFFF becomes -1.
            // atan2(A, 1024) then gives radians, so A = 1024 yields about 0.785 (π/4) and A = 0
            // yields 0.
            short A = (short) ((ByteUtils.toUnsigned(bHeaderBMP[6])) | (ByteUtils.toUnsigned(bHeaderBMP[7]) << 8));
            ImageInclination = (float) Math.atan2(A, 1024);
            Logger.log("ImageInclination :" + ImageInclination);
        } else {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Image file Null");
        }
    }
}

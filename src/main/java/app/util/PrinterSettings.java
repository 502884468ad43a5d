/*
 * Holds the named settings in static fields and turns a caller's parameter name into its
 * ParameterName constant.
 */
package app.util;

import it.custom.printer.api.android.CustomException;

/**
 * Settings that CustomAndroidAPI.SetVariable and GetVariable reach by name. The values are static,
 * so they are shared by every instance.
 */
public class PrinterSettings {

    public enum ParameterName {
        PRINT_IMAGE_SYNC,
        PRINT_BARCODE_SYNC,
        SLEEP_MS_AFTER_OPEN_PORT
    }

    /**
     * Wait for the end of an image print by polling the status.
     */
    public static Boolean printImageSync = false;

    /**
     * Wait for the end of a barcode print by polling the status.
     */
    public static Boolean printBarcodeSync = false;

    /**
     * Pause after a connection opens, before the printer id is read.
     */
    public static Integer sleepMsAfterOpenPort = 0;

    /**
     * Where Ethernet discovery sends its request; null sends it to the broadcast addresses.
     */
    public static String discoveryAddress = null;

    public ParameterName parseParameterName(String name) throws CustomException {
        try {
            // valueOf matches case-sensitively and throws on an unknown or null name; both become
            // ERR_WRONGPARAMETERVALUE, so "print_image_sync" is rejected.
            return ParameterName.valueOf(name);
        } catch (Exception e) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}

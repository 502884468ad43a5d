/*
 * Loads the native library once, in the static initializer, and records the outcome for isLoaded.
 */
package it.custom.printer.api.android.nat;

/**
 * Java side of the library's native part. The native library is loaded once; when it is missing,
 * isLoaded() is false and the features that need it stay off.
 */
public class nativef {

    public static boolean loaded;

    static {
        try {
            // A missing library raises UnsatisfiedLinkError, an Error, which is why the handler
            // catches Throwable rather than Exception.
            System.loadLibrary("customandroidapi");
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
    }

    /**
     * True when the native library was loaded.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    public static native boolean IsFontWidthSupported(int width);
}

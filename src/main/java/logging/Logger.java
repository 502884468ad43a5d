/*
 * A static logging switch: each level method passes the message to android.util.Log under TAG only
 * while enabled is true.
 */
package logging;

import android.util.Log;

/**
 * Call logging of the library. It writes through android.util.Log under one tag, and only while
 * enabled (CustomAndroidAPI.EnableLogAPI).
 */
public class Logger {

    public static final String TAG = "CustomAndroidAPI";

    /**
     * Shared by the whole process; messages logged while it is false are dropped, not kept for
     * later.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean status) {
        enabled = status;
    }

    public static void log(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (enabled) Log.w(TAG, message);
    }

    public static void error(String message) {
        if (enabled) Log.e(TAG, message);
    }
}

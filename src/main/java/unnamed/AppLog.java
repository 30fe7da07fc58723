/*
 * Static helpers send every message under the single TAG, so the log can be filtered by it: error
 * logs at error level, cinfo at info level and verbose at verbose level.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public final class AppLog {
    /**
     * Tests read the logged events back by this tag.
     */
    public static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message, Context context) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e, Context context) {
        Log.e(TAG, message, e);
    }

    /**
     * The details are appended after one space, giving for example "message details".
     */
    public static void error(String message, String details, Throwable e, Context context) {
        Log.e(TAG, message + " " + details, e);
    }

    public static void cinfo(String message, Context context) {
        Log.i(TAG, message);
    }

    public static void cinfo(String message, String details, Context context) {
        Log.i(TAG, message + " " + details);
    }
}

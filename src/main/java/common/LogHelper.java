/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text null.
 */
package common;

import android.util.Log;

public class LogHelper {

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}

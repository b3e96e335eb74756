/*
 * Static wrappers over android.util.Log at four levels. Each one-argument form logs under the
 * fixed "Messenger" tag, and each message passes through String.valueOf, so a null message is
 * written as "null".
 */
package jp.ne.melriro.messenger;

import android.util.Log;

/**
 * The app's debug log: writes to android.util.Log (logcat). The app's own log files are LogUtil's.
 */
public class Logger {
    private static final String TAG = "Messenger";

    /**
     * The private constructor prevents instances; only the static methods are used.
     */
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }
}

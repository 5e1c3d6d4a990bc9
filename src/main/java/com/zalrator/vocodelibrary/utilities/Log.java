package com.zalrator.vocodelibrary.utilities;

/**
 * Logging gate over android.util.Log. The flags are constants, so disabled calls are dropped
 * from the build.
 */
public class Log {
    public static final boolean isV = Constants.DEBUG;
    public static final boolean isD = Constants.DEBUG;
    /** Memory statistics. */
    public static final boolean isS = Constants.DEBUG;
    public static final boolean isE = true;

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}

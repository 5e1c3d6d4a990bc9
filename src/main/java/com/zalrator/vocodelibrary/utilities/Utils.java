package com.zalrator.vocodelibrary.utilities;

public class Utils {

    /**
     * Bytes of the heap already in use, which the drawables' budget cannot count on.
     */
    public static long getInitialDrain() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static void logHeap(String tag, String message) {
        Log.v(tag, message + getInitialDrain() / 1024 + " KB used of " + Runtime.getRuntime().maxMemory() / 1024 + " KB");
    }
}

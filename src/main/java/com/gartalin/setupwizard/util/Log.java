/*
 * Static wrappers that pass straight to android.util.Log. Only the one-argument v uses the fixed
 * TAG; every other method hands the caller's tag through unchanged.
 */
package com.gartalin.setupwizard.util;

/**
 * The wizard's logging, onto android.util.Log. Messages given without a tag go under TAG.
 */
public final class Log {
    private static final String TAG = "SetupWizard";

    private Log() {
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}

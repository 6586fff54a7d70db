/*
 * Sends warnings and errors to the Android log, always under the tag "Merchant".
 */
package com.fenvevo.android.logging;

/** The app's log, written to android.util.Log under one tag. */
public final class Log {
    public static final String TAG = "Merchant";

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}

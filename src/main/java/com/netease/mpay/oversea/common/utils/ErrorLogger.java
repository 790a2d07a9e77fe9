package com.netease.mpay.oversea.common.utils;

import android.util.Log;

/**
 * Logs errors that are caught and not thrown on.
 */
public class ErrorLogger {
    private static final String TAG = "MpayOversea";

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}

/*
 * Thin wrapper that writes info-level messages to the Android log.
 */
package com.aldalin.viewtool.util;

import android.util.Log;

public class LogUtils {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}

/*
 * Each method logs one info line under the tag Analytics, so onLogin(ctx, "login", true, {}) logs
 * "login login success=true {}". LoginActivityTest matches these lines by prefix, so changing the
 * wording breaks it.
 */
package com.video.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Records each event with its fields in the log; there is no analytics service here. */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void onEvent(Context context, String event, Map<String, String> extras) {
        Log.i(TAG, "event " + event + " " + extras);
    }

    public static void onRegister(Context context, String method, boolean success, Map<String, String> extras) {
        Log.i(TAG, "register " + method + " success=" + success + " " + extras);
    }

    public static void onLogin(Context context, String method, boolean success, Map<String, String> extras) {
        Log.i(TAG, "login " + method + " success=" + success + " " + extras);
    }
}

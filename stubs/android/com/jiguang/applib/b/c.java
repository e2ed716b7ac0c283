// Stand-in for a library's logger, which can't be had here: hands on to android.util.Log.
package com.jiguang.applib.b;

import android.util.Log;

public class c {

    public static void b(String tag, String message) {
        Log.d(tag, message);
    }

    public static void c(String tag, String message) {
        Log.e(tag, message);
    }
}

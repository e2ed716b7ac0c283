/*
 * prefs is package-visible so UserUtils reads this same file. put saves with apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.video.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The one preferences file that holds the login values ("user_token", "mobile"). */
public class PrefsUtil {

    private static final String FILE = "video_prefs";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}

/*
 * Reads login values from PrefsUtil's file. getString gives "" instead of null for an absent key,
 * which isLogin and Api's token check rely on.
 */
package com.video.util;

import android.content.Context;
import android.text.TextUtils;

public class UserUtils {

    /** Logged in means a non-empty stored "user_token". */
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(getString(context, "user_token"));
    }

    public static String getString(Context context, String key) {
        return PrefsUtil.prefs(context).getString(key, "");
    }
}

/*
 * Holds two unrelated helpers: a toast that falls back to the application context, and a map from
 * the sign-in SDK's platform names to the lowercase names Api sends.
 */
package com.video.util;

import android.content.Context;
import android.widget.Toast;

import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.weibo.SinaWeibo;

import com.video.VideoApplication;

public class ToastUtil {

    /** Shows with the application when context is null. */
    public static void show(Context context, String text, int duration) {
        Toast.makeText(context != null ? context : VideoApplication.instance, text, duration).show();
    }

    /** Maps a sign-in platform name to the name the server knows. */
    public static String convertPlatformName(String platformName) {
        // The constant is on the left, so a null name matches nothing and is returned as null.
        // Names not listed pass through unchanged.
        if (Wechat.Name.equals(platformName)) {
            return "wechat";
        } else if (SinaWeibo.Name.equals(platformName)) {
            return "weibo";
        } else if (QQ.Name.equals(platformName)) {
            return "qq";
        }
        return platformName;
    }
}

/*
 * Reads two platform values: the application's manifest meta-data, from which Api takes its base
 * URL, and the Secure ANDROID_ID setting.
 */
package com.video.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class DeviceInfo {

    /** A manifest meta-data value of the application, or null. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, and getString gives null for an
            // absent key or a non-string value.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, this also gives null rather than an
            // exception.
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

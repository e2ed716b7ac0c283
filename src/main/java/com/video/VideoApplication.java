/*
 * Keeps the created application in a static field for code without a Context.
 */
package com.video;

import android.app.Application;

public class VideoApplication extends Application {

    public static VideoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

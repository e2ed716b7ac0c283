// Stand-in for the JShare sign-in SDK, which can't be had here. It answers on the main thread as if
// the user approved: authorize gives action 1 with a fresh token and an openid that stays the same
// for a platform while the app runs.
package cn.jiguang.share.android.api;

import android.os.Handler;
import android.os.Looper;

import cn.jiguang.share.android.model.AccessTokenInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JShareInterface {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, String> openIds = new HashMap<>();

    public static void removeAuthorize(final String platformName, final AuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new Platform(platformName), 0, null);
            }
        });
    }

    public static void authorize(final String platformName, final AuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String openId = openIds.computeIfAbsent(platformName, name -> UUID.randomUUID().toString());
                AccessTokenInfo info = new AccessTokenInfo(UUID.randomUUID().toString(), 7200, UUID.randomUUID().toString(), openId);
                listener.onComplete(new Platform(platformName), 1, info);
            }
        });
    }
}

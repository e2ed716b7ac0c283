// Stand-in for the JShare sign-in SDK, which can't be had here: only what LoginActivity calls.
package cn.jiguang.share.android.api;

import cn.jiguang.share.android.model.BaseResponseInfo;

public interface AuthListener {

    void onComplete(Platform platform, int action, BaseResponseInfo info);

    void onError(Platform platform, int action, int errorCode, Throwable error);

    void onCancel(Platform platform, int action);
}

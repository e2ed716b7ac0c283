/*
 * Each public call names a path and its form fields and hands them to post, which sends the form
 * asynchronously on OkHttp's threads. A reply then passes three checks in order: a network error,
 * a non-2xx status, then the JSON "code" field. Only code 0 reaches onSuccess, and every other
 * outcome goes through fail. The base URL and token are read again on every call through
 * VideoApplication.instance, so the application must be created before any call.
 */
package com.video.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.video.VideoApplication;
import com.video.util.DeviceInfo;
import com.video.util.UserUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's calls: each posts a form to API_BASE_URL (manifest meta-data) with the stored
 * user_token, and answers on the main thread.
 */
public class Api {

    /**
     * One client serves every call, so all calls share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Every callback is posted here, which runs it on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void sendSmsCode(String phone, ApiCallback callback) {
        post("sms/send", callback, "phone", phone);
    }

    public static void mobileLogin(String phone, String smsCode, String channel, String deviceId, ApiCallback callback) {
        post("login/mobile", callback, "phone", phone, "smsCode", smsCode, "channel", channel, "deviceId", deviceId);
    }

    public static void thirdLogin(String platform, String openId, String accessToken, String deviceId, String channel, ApiCallback callback) {
        post("login/third", callback, "platform", platform, "openId", openId, "accessToken", accessToken,
                "deviceId", deviceId, "channel", channel);
    }

    public static void bindPhone(String uid, String phone, String smsCode, ApiCallback callback) {
        post("user/bindPhone", callback, "uid", uid, "phone", phone, "smsCode", smsCode);
    }

    /** fields: name, value, name, value... */
    private static void post(String path, final ApiCallback callback, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        // Fields come in name-value pairs, and an odd count throws at fields[i + 1]. A null value
        // is sent as the text "null", because String.valueOf receives it as an Object.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], String.valueOf(fields[i + 1]));
        }
        Request.Builder request = new Request.Builder()
                .url(DeviceInfo.getMetaData(VideoApplication.instance, "API_BASE_URL") + path)
                .post(form.build());
        // The token is read on every call, so one stored at login goes out from the next request
        // on. An absent key gives "", which the emptiness check skips.
        String token = UserUtils.getString(VideoApplication.instance, "user_token");
        if (!TextUtils.isEmpty(token)) {
            request.header("token", token);
        }
        // enqueue returns at once, and the two callbacks below run on an OkHttp worker thread, not
        // the main thread.
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure always reports code -1, and a null exception message becomes
                // "null".
                fail(callback, -1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it is read only here, before the status check.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    // The HTTP status becomes the code: a 500 reply gives onFail(500, "HTTP 500").
                    fail(callback, response.code(), "HTTP " + response.code());
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(body);
                    // A missing or non-numeric "code" throws JSONException, which the catch below
                    // reports as -1.
                    final int code = reply.getInt("code");
                    if (code != 0) {
                        fail(callback, code, reply.optString("message"));
                        return;
                    }
                    // opt gives null when "data" is absent and JSONObject.NULL when it is written
                    // as null.
                    final Object data = reply.opt("data");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both kinds of empty data become "". An object gives its JSON text,
                            // and a string gives itself unquoted, so "data":"ok" passes ok.
                            callback.onSuccess(data == null || data == JSONObject.NULL ? "" : data.toString());
                        }
                    });
                } catch (JSONException e) {
                    // A body that is not a JSON object, such as an HTML error page, ends here with
                    // code -1.
                    fail(callback, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Posted like the success path, so onFail also runs on the main thread.
     */
    private static void fail(final ApiCallback callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(code, message);
            }
        });
    }
}

package com.video.api;

/** Answers of an Api call, on the main thread. */
public interface ApiCallback {

    /** The reply's code was 0; data is its "data" as JSON text. */
    void onSuccess(String data);

    /** The reply's non-zero code and message, or -1 and the error for a network or HTTP failure. */
    void onFail(int code, String message);
}

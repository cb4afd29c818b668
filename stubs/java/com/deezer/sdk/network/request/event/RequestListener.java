package com.deezer.sdk.network.request.event;

/**
 * Stand-in for the music service SDK: receives the outcome of DeezerConnect.requestAsync, on a
 * background thread.
 */
public interface RequestListener {
    void onComplete(String response, Object requestId);

    void onException(Exception exception, Object requestId);
}

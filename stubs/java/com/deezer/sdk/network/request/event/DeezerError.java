package com.deezer.sdk.network.request.event;

/**
 * Stand-in for the music service SDK: an error object answered by the web API
 * ({"error":{"type":...,"message":...,"code":...}}), carrying its message.
 */
public class DeezerError extends Exception {
    public DeezerError(String message) {
        super(message);
    }
}

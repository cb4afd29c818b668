package com.deezer.sdk.network.connect.event;

/**
 * Stand-in for the music service SDK: the sign-in page could not be loaded; the code is a
 * WebViewClient error code, the URL the page's address.
 */
public class DialogError extends Exception {
    private int m_errorCode;
    private String m_failingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        m_errorCode = errorCode;
        m_failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return m_errorCode;
    }
}

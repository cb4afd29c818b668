package com.deezer.sdk.network.connect.event;

import android.os.Bundle;

/**
 * Stand-in for the music service SDK: receives the outcome of DeezerConnect.authorize, on the
 * calling activity's thread.
 */
public interface DialogListener {
    void onComplete(Bundle values);

    void onCancel();

    void onException(Exception exception);
}

/*
 * Turns each incoming Firebase data message into a Hermes.onMessage call, using the integer in its
 * "keyword" field and the text in its "msg" field.
 */
package com.melritia.Hermes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        int keyword;

        // Messages without a keyword are ignored outright.
        if (message.getData().get("keyword") == null) {
            return;
        }

        // A non-numeric keyword, such as "abc", is logged and the message is dropped. The "msg"
        // value may still be null when it is passed on.
        try {
            keyword = Integer.parseInt(message.getData().get("keyword"));
        } catch (final Exception e) {
            e.printStackTrace();

            return;
        }

        Hermes.onMessage(keyword, message.getData().get("msg"));
    }
}

package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in: a push data message (key/value text), as delivered by standin.PushServer.
 */
public class RemoteMessage {
    private final Map<String, String> m_data;

    public RemoteMessage(Map<String, String> data) {
        m_data = data;
    }

    public Map<String, String> getData() {
        return m_data;
    }
}

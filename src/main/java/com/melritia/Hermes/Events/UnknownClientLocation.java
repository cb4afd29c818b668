/*
 * Carries one client ID string; unlike the other classes here, its name lacks the Event suffix.
 */
package com.melritia.Hermes.Events;

public class UnknownClientLocation {

    public String m_clientId;

    public UnknownClientLocation(String clientId) {
        m_clientId = clientId;
    }
}

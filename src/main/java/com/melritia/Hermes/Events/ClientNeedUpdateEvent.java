/*
 * Carries one client ID string, stored as given, in a public field.
 */
package com.melritia.Hermes.Events;

public class ClientNeedUpdateEvent {
    
    public String m_clientId;
    
    public ClientNeedUpdateEvent(String clientId)
    {
        m_clientId = clientId;
    }
}

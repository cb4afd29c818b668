/*
 * Carries one string identifier in a public field that stays reassignable after construction.
 */
package com.melritia.Hermes.Events;

public class ClientUpdatedEvent {
    public String m_uniqueId;
    
    public ClientUpdatedEvent(String uniqueId)
    {
        m_uniqueId = uniqueId;
    }
}

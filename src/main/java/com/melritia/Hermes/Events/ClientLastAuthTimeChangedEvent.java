/*
 * Wraps one long value, copied from the constructor argument into a public field.
 */
package com.melritia.Hermes.Events;

public class ClientLastAuthTimeChangedEvent {
    public long m_clientLastAuthTime;
    
    public ClientLastAuthTimeChangedEvent(long clientLastAuthTime) {
        m_clientLastAuthTime = clientLastAuthTime;
    }
}

/*
 * Carries one error description string, stored exactly as passed in.
 */
package com.melritia.Hermes.Events;

public class SubscriptionFailedEvent {
    public String m_error;
    
    public SubscriptionFailedEvent(String error) {
        m_error = error;
    }
}

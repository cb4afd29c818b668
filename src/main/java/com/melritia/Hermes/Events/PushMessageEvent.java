/*
 * Pairs an int keyword with a message string; both fields are public and reassignable.
 */
package com.melritia.Hermes.Events;

public class PushMessageEvent {
    public int m_keyword;
    public String m_message;
    
    public PushMessageEvent(int keyword, String message) {
        m_keyword = keyword;
        m_message = message;
    }
}

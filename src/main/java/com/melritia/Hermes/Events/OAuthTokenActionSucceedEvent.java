/*
 * Bundles five strings and a long count of seconds. The constructor copies each one straight into
 * a public field in declaration order, so any holder can later reassign them, and no argument is
 * checked for null.
 */
package com.melritia.Hermes.Events;

public class OAuthTokenActionSucceedEvent {
    public String m_serviceName;
    public String m_action;
    public String m_code;
    public String m_oauthToken;
    public String m_refreshToken;
    public long m_expiresInSeconds;
    
    public OAuthTokenActionSucceedEvent(String serviceName, String action, String code, String oauthToken, String refreshToken, long expiresInSeconds) {
        m_serviceName = serviceName;
        m_action = action;
        m_code = code;
        m_oauthToken = oauthToken;
        m_refreshToken = refreshToken;
        m_expiresInSeconds = expiresInSeconds;
    }
}

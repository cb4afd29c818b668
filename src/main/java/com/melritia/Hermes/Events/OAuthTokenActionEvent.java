/*
 * Wraps one token reply object by reference in a public field, with no null check.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HOAuthTokenReply;

public class OAuthTokenActionEvent {
    public HOAuthTokenReply m_oauthTokenReply;
    
    public OAuthTokenActionEvent(HOAuthTokenReply oauthTokenReply) {
        m_oauthTokenReply = oauthTokenReply;
    }
}

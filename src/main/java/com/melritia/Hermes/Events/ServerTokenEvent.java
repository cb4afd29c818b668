/*
 * Wraps a token reply object by reference in a public field, with no copying or checks.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGetTokenReply;

public class ServerTokenEvent {
    public HGetTokenReply m_tokenReply;
    
    public ServerTokenEvent(HGetTokenReply tokenReply)
    {
        m_tokenReply = tokenReply;
    }
}

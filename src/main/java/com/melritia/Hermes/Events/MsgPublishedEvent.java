/*
 * Wraps a publish reply object by reference in a public field set by the constructor.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HPublishMsgReply;

public class MsgPublishedEvent {
    public HPublishMsgReply m_publishMsgReply;
    
    public MsgPublishedEvent(HPublishMsgReply publishMsgReply)
    {
        m_publishMsgReply = publishMsgReply;
    }
}

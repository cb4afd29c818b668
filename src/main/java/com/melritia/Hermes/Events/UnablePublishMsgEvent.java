package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;
import com.melritia.Hermes.proto.HermesProtocol.HPublishMsgReply;

/**
 * Holds a status together with the publish reply it accompanies, each stored by reference as
 * passed. Either may be null, since the constructor checks nothing.
 */
public class UnablePublishMsgEvent {
    
    public HGenericStatus m_status;
    public HPublishMsgReply m_publishMsgReply;
    
    public UnablePublishMsgEvent(HGenericStatus status, HPublishMsgReply publishMsgReply) {
        m_status = status;
        m_publishMsgReply = publishMsgReply;
    }
}

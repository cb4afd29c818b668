/*
 * Carries one status object by reference in a public field, with no validation.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToGetAwaitingMsgsEvent {
    
    public HGenericStatus m_status;
    
    public UnableToGetAwaitingMsgsEvent(HGenericStatus status) {
        m_status = status;
    }
}

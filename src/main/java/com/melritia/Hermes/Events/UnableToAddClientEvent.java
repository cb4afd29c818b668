/*
 * Carries one status object by reference in a public field, without validation.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToAddClientEvent {
    
    public HGenericStatus m_status;
        
    public UnableToAddClientEvent(HGenericStatus status) {
        m_status = status;
    }
}

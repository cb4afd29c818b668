/*
 * Wraps a single status object in a public field, assigned directly by the constructor.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToGetClientsLocationEvent {
    
    public HGenericStatus m_status;

    public UnableToGetClientsLocationEvent(HGenericStatus status) {
        m_status = status;
    }
}

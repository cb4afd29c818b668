/*
 * Pairs a status object with a free-form details string. The constructor takes the status first
 * and assigns both unchecked.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToAuthenticateToServerEvent {
    
    public HGenericStatus m_status;
    public String m_details;
    
    public UnableToAuthenticateToServerEvent(HGenericStatus status, String details) {
        m_status = status;
        m_details = details;
    }
}

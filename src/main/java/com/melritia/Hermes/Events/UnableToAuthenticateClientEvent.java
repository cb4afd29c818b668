/*
 * Pairs a client ID with a status. The constructor takes the ID first, the same order as the
 * publish-failure class.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToAuthenticateClientEvent {
	
    public HGenericStatus m_status;
    public String m_clientId;
    
	public UnableToAuthenticateClientEvent(String clientId, HGenericStatus status) {
		m_status = status;
		m_clientId = clientId;
	}
}

/*
 * Carries one client ID string in a public field, set by the constructor.
 */
package com.melritia.Hermes.Events;

public class ClientAuthenticatedEvent {
	
	public String m_clientId;
	
	public ClientAuthenticatedEvent(String clientId) {
		m_clientId = clientId;
	}
}

/*
 * Carries one client ID string in a public field, set at construction.
 */
package com.melritia.Hermes.Events;

public class TestConnectionEvent {
	public String m_clientId;
	
	public TestConnectionEvent(String clientId) {
		m_clientId = clientId;
	}

}

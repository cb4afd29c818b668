package com.melritia.remotecore.actions;

/**
 * Forgets the paired client.
 */
public class RemoveClientAction {
	public String m_clientId;
	public RemoveClientAction(String clientId) {
		m_clientId = clientId;
	}
}

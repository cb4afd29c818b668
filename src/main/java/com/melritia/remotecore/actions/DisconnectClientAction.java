/*
 * Carries the id of the client to disconnect, stored unchanged.
 */
package com.melritia.remotecore.actions;

public class DisconnectClientAction {
	public String m_clientId;
	public DisconnectClientAction(String clientId) {
		m_clientId = clientId;
	}
}

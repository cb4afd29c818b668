/*
 * Carries the id of the client to connect, stored unchanged.
 */
package com.melritia.remotecore.actions;

public class ConnectClientAction {
	public String m_clientId;
	public ConnectClientAction(String clientId) {
		m_clientId = clientId;
	}
}

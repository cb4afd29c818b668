/*
 * Carries one client id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class ClearQueueAction {
	public String m_clientId;
	public ClearQueueAction(String clientId) {
		m_clientId = clientId;
	}
}

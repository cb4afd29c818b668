/*
 * Takes a client id, while m_clientName stays null until something assigns it.
 */
package com.melritia.remotecore.actions;

public class GetClientNameSyncAction {
	public String m_clientId;
	public String m_clientName;
	public GetClientNameSyncAction(String clientId) {
		m_clientId = clientId;
	}
}

/*
 * Carries one client id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupPlayerUserAction {
	public String m_clientId;
	public LookupPlayerUserAction(String clientId) {
		m_clientId = clientId;
	}
}

/*
 * Carries a client id and an int index, both stored unchanged.
 */
package com.melritia.remotecore.actions;

public class GetQueueAction {
	public String m_clientId;
	public int m_index;
	public GetQueueAction(String clientId, int index) {
		m_clientId = clientId;
		m_index = index;
	}
}

package com.melritia.remotecore.actions;

/**
 * Removes the queue item at the position.
 */
public class RemoveQueueItemAction {
	public String m_clientId;
	public int m_position;
	public RemoveQueueItemAction(String clientId, int position) {
		m_clientId = clientId;
		m_position = position;
	}
}

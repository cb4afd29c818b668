package com.melritia.remotecore.actions;

/**
 * Moves a queue item from one position to another.
 */
public class MoveQueueItemAction {
	public String m_clientId;
	public int m_position;
	public int m_newPosition;
	public MoveQueueItemAction(String clientId, int position, int newPosition) {
		m_clientId = clientId;
		m_position = position;
		m_newPosition = newPosition;
	}
}

package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

/**
 * Queues the item at the position, after the context item, or at the bottom when last is set.
 */
public class QueueItemAction {
	public String m_clientId;
	public PlayerItem m_playerItem;
	public int m_position;
	public PlayerItem m_contextPlayerItem;
	public boolean m_last;
	public QueueItemAction(String clientId, PlayerItem playerItem, int position, PlayerItem contextPlayerItem, boolean last) {
		m_clientId = clientId;
		m_playerItem = playerItem;
		m_position = position;
		m_contextPlayerItem = contextPlayerItem;
		m_last = last;
	}
}

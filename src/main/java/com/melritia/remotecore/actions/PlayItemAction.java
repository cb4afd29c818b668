package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

/**
 * Plays the item at the index, inside its context item when given.
 */
public class PlayItemAction {
	public String m_clientId;
	public int m_index;
	public PlayerItem m_playerItem;
	public PlayerItem m_contextPlayerItem;
	public String m_userId;
	public PlayItemAction(String clientId, int index, PlayerItem playerItem, PlayerItem contextPlayerItem, String userId) {
		m_clientId = clientId;
		m_index = index;
		m_playerItem = playerItem;
		m_contextPlayerItem = contextPlayerItem;
		m_userId = userId;
	}
}

package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

/**
 * Drops the cached content of the item and fetches it again.
 */
public class RefreshItemAction {
	public PlayerItem m_playerItem;
	public RefreshItemAction(PlayerItem playerItem) {
		m_playerItem = playerItem;
	}
}

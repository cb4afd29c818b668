/*
 * Takes a PlayerItem; m_ret is not set explicitly, so it starts false by Java default.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

public class HasNextItemSyncAction {
	public PlayerItem m_playerItem;
	public boolean m_ret;
	public HasNextItemSyncAction(PlayerItem playerItem) {
		m_playerItem = playerItem;
	}
}

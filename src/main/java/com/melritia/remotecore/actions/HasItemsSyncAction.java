/*
 * Takes a PlayerItem and explicitly sets the m_ret result to false.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

public class HasItemsSyncAction {
	public PlayerItem m_playerItem;
	public boolean m_ret;
	public HasItemsSyncAction(PlayerItem playerItem) {
		m_playerItem = playerItem;
		m_ret = false;
	}
}

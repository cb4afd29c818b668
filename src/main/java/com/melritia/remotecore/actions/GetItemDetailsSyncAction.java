/*
 * Wraps one PlayerItem, stored as passed, and has no result field of its own.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

public class GetItemDetailsSyncAction {
	public PlayerItem m_playerItem;
	public GetItemDetailsSyncAction(PlayerItem playerItem) {
		m_playerItem = playerItem;
	}
}

/*
 * Takes a PlayerItem, while m_id starts null because the constructor sets only the item.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

public class GetItemIdSyncAction {
	public PlayerItem m_playerItem;
	public String m_id;
	public GetItemIdSyncAction(PlayerItem playerItem) {
		m_playerItem = playerItem;
	}
}

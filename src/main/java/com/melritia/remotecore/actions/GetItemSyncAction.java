/*
 * Carries a PlayerItem, a lookup flag and an index; the two-argument constructor delegates with
 * index 0, and m_items stays null until assigned.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

import java.util.List;

public class GetItemSyncAction {
	public PlayerItem m_playerItem;
	public List<PlayerItem> m_items;
	public boolean m_lookup;
	public int m_index;
	public GetItemSyncAction(PlayerItem playerItem, boolean lookup) {
		this(playerItem, lookup, 0);
	}
	public GetItemSyncAction(PlayerItem playerItem, boolean lookup, int index) {
		m_playerItem = playerItem;
		m_lookup = lookup;
		m_index = index;
	}
}

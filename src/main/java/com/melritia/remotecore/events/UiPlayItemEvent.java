package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

/**
 * User clicked on Item
 * 
 */
public class UiPlayItemEvent {
	public int m_position;
	public PlayerItem m_playerItem; // item to be played
	public PlayerItem m_contextItem; // item that needs to be in the list to be
										// played

	public UiPlayItemEvent(int position, PlayerItem playerItem,
			PlayerItem contextItem) {
		// Position is stored unchecked; either item may be null, nothing here guards it.
		m_position = position;
		m_playerItem = playerItem;
		m_contextItem = contextItem;
	}
}

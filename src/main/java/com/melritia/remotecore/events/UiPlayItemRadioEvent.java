package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

/**
 * User clicked on Radio Item
 * 
 */
public class UiPlayItemRadioEvent {
	public int m_position;
	public PlayerItem m_playerItem; // item to be played
	public PlayerItem m_contextItem; // item that needs to be in the list to be
										// played

	public UiPlayItemRadioEvent(int position, PlayerItem playerItem,
			PlayerItem contextItem) {
		// Same fields as UiPlayItemEvent; only the event type tells a radio play apart.
		m_position = position;
		m_playerItem = playerItem;
		m_contextItem = contextItem;
	}
}

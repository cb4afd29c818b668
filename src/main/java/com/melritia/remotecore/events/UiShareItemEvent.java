/*
 * Carries the PlayerItem that the user chose to share.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

public class UiShareItemEvent {
	public PlayerItem m_playerItem;

	public UiShareItemEvent(final PlayerItem playerItem) {
		m_playerItem = playerItem;
	}
}

/*
 * Carries the PlayerItem that the user asked to add to favorites.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

public class UiAddFavoriteItemEvent {
	public PlayerItem m_playerItem;

	public UiAddFavoriteItemEvent(PlayerItem currentPlayerItem) {
		m_playerItem = currentPlayerItem;
	}
}

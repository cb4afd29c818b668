/*
 * Delivers the related artists of one artist id as a list of PlayerItem.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

import java.util.List;

/**
 * Related artists received for an artist
 * 
 */
public class RelatedArtistsReceivedEvent {
	public String m_artistId;
	public List<PlayerItem> m_artistItems;

	public RelatedArtistsReceivedEvent(final String artistId,
			final List<PlayerItem> artistItems) {
		m_artistId = artistId;
		// Stores the caller's list reference itself, so later changes to that list show through
		// this event.
		m_artistItems = artistItems;
	}
}

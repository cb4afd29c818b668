/*
 * Delivers one search result for a track name. The index lets receivers place it among the other
 * results for that name.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.TrackSearchItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.SearchTrackCommand}
 * success
 * 
 */
public class TrackSearchResultsEvent {
	public String m_trackName;
	public int m_index;
	public TrackSearchItem m_trackSearchItem;

	/**
	 * The item comes before the index here, the reverse of the field order, so callers must pass
	 * them in this order.
	 */
	public TrackSearchResultsEvent(final String trackName,
			final TrackSearchItem trackSearchItem, final int index) {
		m_trackName = trackName;
		m_trackSearchItem = trackSearchItem;
		m_index = index;
	}
}

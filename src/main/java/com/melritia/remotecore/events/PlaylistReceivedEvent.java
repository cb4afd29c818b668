/*
 * Pairs a playlist id with its fetched contents. The id lets a receiver check that the result
 * belongs to the playlist it requested.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlaylistItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetPlaylistCommand}.
 * 
 */
public class PlaylistReceivedEvent {
	public String m_playlistId;
	public PlaylistItem m_playlistItem;

	public PlaylistReceivedEvent(final String playlistId,
			final PlaylistItem playlistItem) {
		m_playlistId = playlistId;
		m_playlistItem = playlistItem;
	}
}

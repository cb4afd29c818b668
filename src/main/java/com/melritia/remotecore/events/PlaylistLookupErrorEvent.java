/*
 * Pairs the id of a playlist whose lookup failed with the error text, so receivers know which
 * request failed.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetPlaylistCommand} error
 * 
 */
public class PlaylistLookupErrorEvent {
	public String m_playlistId;
	public String m_error;

	public PlaylistLookupErrorEvent(final String playlistId, final String error) {
		m_playlistId = playlistId;
		m_error = error;
	}
}

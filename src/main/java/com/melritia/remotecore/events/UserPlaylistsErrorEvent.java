/*
 * Pairs the user id whose playlist lookup failed with the error text that describes it.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserPlaylistsCommand}
 * error
 * 
 */
public class UserPlaylistsErrorEvent {
	public String m_userId;
	public String m_error;

	public UserPlaylistsErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

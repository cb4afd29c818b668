/*
 * Pairs the user id whose artist lookup failed with the error text that describes it.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserArtistsCommand}
 * error
 * 
 */
public class UserArtistsErrorEvent {
	public String m_userId;
	public String m_error;

	public UserArtistsErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

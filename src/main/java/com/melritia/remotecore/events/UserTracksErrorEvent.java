/*
 * Pairs the user id whose track lookup failed with the error text.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserTracksCommand}
 * error.
 * 
 */
public class UserTracksErrorEvent {
	public String m_userId;
	public String m_error;

	public UserTracksErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

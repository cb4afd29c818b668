/*
 * Pairs the user id whose personal-tracks lookup failed with the error text describing the
 * failure.
 */
package com.melritia.remotecore.events;

/**
 * Result of a
 * {@link com.melritia.remotecore.commands.GetUserPersonalTracksCommand} error
 * 
 */
public class UserPersonalTracksErrorEvent {
	public String m_userId;
	public String m_error;

	public UserPersonalTracksErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

/*
 * Pairs the user id whose album lookup failed with the error text.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserAlbumsCommand} error
 * 
 */
public class UserAlbumsErrorEvent {
	public String m_userId;
	public String m_error;

	public UserAlbumsErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

/*
 * Pairs the user id whose folder lookup failed with the error text that describes it.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserFoldersCommand}
 * error
 * 
 */
public class UserFoldersErrorEvent {
	public String m_userId;
	public String m_error;

	public UserFoldersErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

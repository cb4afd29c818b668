/*
 * Pairs the user id whose history lookup failed with the error text.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetHistoryCommand} error
 * 
 */
public class UserHistoryErrorEvent {
	public String m_userId;
	public String m_error;

	public UserHistoryErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

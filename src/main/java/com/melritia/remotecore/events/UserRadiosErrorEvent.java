/*
 * Pairs the user id whose radio lookup failed with the error text.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserRadiosCommand}
 * error
 * 
 */
public class UserRadiosErrorEvent {
	public String m_userId;
	public String m_error;

	public UserRadiosErrorEvent(final String userId, final String error) {
		m_userId = userId;
		m_error = error;
	}
}

/*
 * Pairs a user id with that user's fetched radios, so receivers can tell whose radios arrived.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserRadiosItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserRadiosCommand}
 * 
 */
public class UserRadiosReceivedEvent {
	public String m_userId;
	public UserRadiosItem m_userRadiosItem;

	public UserRadiosReceivedEvent(final String userId,
			final UserRadiosItem userRadiosItem) {
		m_userId = userId;
		m_userRadiosItem = userRadiosItem;
	}
}

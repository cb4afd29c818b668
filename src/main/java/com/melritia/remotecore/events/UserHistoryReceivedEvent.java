/*
 * Pairs a user id with that user's fetched history, so receivers can tell whose history arrived.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserHistoryItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetHistoryCommand}
 * 
 */
public class UserHistoryReceivedEvent {
	public String m_userId;
	public UserHistoryItem m_userHistoryItem;

	public UserHistoryReceivedEvent(final String userId,
			final UserHistoryItem userHistoryItem) {
		m_userId = userId;
		m_userHistoryItem = userHistoryItem;
	}
}

/*
 * Pairs a user id with that user's fetched folders, so receivers can match the result to the user
 * they requested.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserFoldersItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserFoldersCommand}
 * 
 */
public class UserFoldersReceivedEvent {
	public String m_userId;
	public UserFoldersItem m_userFoldersItem;

	public UserFoldersReceivedEvent(final String userId,
			final UserFoldersItem userFoldersItem) {
		m_userId = userId;
		m_userFoldersItem = userFoldersItem;
	}
}

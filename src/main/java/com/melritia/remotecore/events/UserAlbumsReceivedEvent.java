/*
 * Pairs a user id with that user's fetched albums, so receivers can tell whose albums arrived.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserAlbumsItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserAlbumsCommand}
 * 
 */
public class UserAlbumsReceivedEvent {
	public String m_userId;
	public UserAlbumsItem m_userAlbumsItem;

	public UserAlbumsReceivedEvent(final String userId,
			final UserAlbumsItem userAlbumsItem) {
		m_userId = userId;
		m_userAlbumsItem = userAlbumsItem;
	}
}

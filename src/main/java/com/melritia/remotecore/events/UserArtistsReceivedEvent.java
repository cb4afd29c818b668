/*
 * Pairs a user id with that user's fetched artists, so receivers can match the result to the user
 * they requested.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserArtistsItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserArtistsCommand}
 * 
 */
public class UserArtistsReceivedEvent {
	public String m_userId;
	public UserArtistsItem m_userArtistsItem;

	public UserArtistsReceivedEvent(final String userId,
			final UserArtistsItem userArtistsItem) {
		m_userId = userId;
		m_userArtistsItem = userArtistsItem;
	}
}

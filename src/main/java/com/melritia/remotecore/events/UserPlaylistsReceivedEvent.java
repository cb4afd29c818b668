/*
 * Pairs a user id with that user's fetched playlists. The id lets a receiver match the success
 * result to its own request.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserPlaylistsItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserPlaylistsCommand}
 * success
 * 
 */
public class UserPlaylistsReceivedEvent {
	public String m_userId;
	public UserPlaylistsItem m_userPlaylistsItem;

	public UserPlaylistsReceivedEvent(final String userId,
			final UserPlaylistsItem userPlaylistsItem) {
		m_userId = userId;
		m_userPlaylistsItem = userPlaylistsItem;
	}
}

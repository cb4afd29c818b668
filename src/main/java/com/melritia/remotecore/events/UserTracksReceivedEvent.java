/*
 * Pairs a user id with that user's fetched tracks, so receivers can tell whose tracks arrived.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserTracksItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserTracksCommand}
 * 
 */
public class UserTracksReceivedEvent {
	public String m_userId;
	public UserTracksItem m_userTracksItem;

	public UserTracksReceivedEvent(final String userId,
			final UserTracksItem userTracksItem) {
		m_userId = userId;
		m_userTracksItem = userTracksItem;
	}
}

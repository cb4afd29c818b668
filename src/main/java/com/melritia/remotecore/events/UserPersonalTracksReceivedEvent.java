/*
 * Pairs a user id with that user's fetched personal tracks. The id lets a receiver ignore results
 * for users other than the one it requested.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserPersonalTracksItem;

/**
 * Result of a
 * {@link com.melritia.remotecore.commands.GetUserPersonalTracksCommand}
 * 
 */
public class UserPersonalTracksReceivedEvent {
	public String m_userId;
	public UserPersonalTracksItem m_userPersonalTracksItem;

	public UserPersonalTracksReceivedEvent(final String userId,
			final UserPersonalTracksItem userPersonalTracksItem) {
		m_userId = userId;
		m_userPersonalTracksItem = userPersonalTracksItem;
	}
}

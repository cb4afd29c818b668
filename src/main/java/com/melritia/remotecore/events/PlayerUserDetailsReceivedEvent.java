package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserItem;

/**
 * Receive current active user in the player
 * 
 */
public class PlayerUserDetailsReceivedEvent {
	public UserItem m_userItem;

	/**
	 * Stores the given user item as is; null is accepted.
	 */
	public PlayerUserDetailsReceivedEvent(UserItem userItem) {
		m_userItem = userItem;
	}
}

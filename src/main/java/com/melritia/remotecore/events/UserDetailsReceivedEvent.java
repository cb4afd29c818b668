/*
 * Carries the UserItem of the current active user as fetched.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.UserItem;

/**
 * Receive current active user
 * 
 */
public class UserDetailsReceivedEvent {
	public UserItem m_userItem;

	public UserDetailsReceivedEvent(UserItem userItem) {
		m_userItem = userItem;
	}
}

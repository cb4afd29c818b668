/*
 * Wraps a fetched RadiosItem. Unlike the user-scoped radio events, it carries no user id to match
 * against.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.RadiosItem;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserRadiosCommand}
 * success
 * 
 */
public class RadiosReceivedEvent {
	public RadiosItem m_radiosItem;

	public RadiosReceivedEvent(final RadiosItem radiosItem) {
		m_radiosItem = radiosItem;
	}
}

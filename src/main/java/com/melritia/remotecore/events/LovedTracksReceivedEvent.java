/*
 * Wraps the single LovedTracksItem passed to its constructor in a public field.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.LovedTracksItem;

public class LovedTracksReceivedEvent
{
	public LovedTracksItem m_lovedTracks;

	public LovedTracksReceivedEvent(LovedTracksItem lovedTracks)
	{
		m_lovedTracks = lovedTracks;
	}
}

/*
 * Carries the track id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotTrackEvent
{
	public String m_trackId;

	public GotTrackEvent(String trackId)
	{
		m_trackId = trackId;
	}
}

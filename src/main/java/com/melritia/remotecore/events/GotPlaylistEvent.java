/*
 * Carries the playlist id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotPlaylistEvent
{
	public String m_playlistId;

	public GotPlaylistEvent(String playlistId)
	{
		m_playlistId = playlistId;
	}
}

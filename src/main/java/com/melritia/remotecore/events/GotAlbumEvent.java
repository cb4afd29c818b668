/*
 * Carries the album id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotAlbumEvent
{
	public String m_albumId;

	public GotAlbumEvent(String albumId)
	{
		m_albumId = albumId;
	}
}

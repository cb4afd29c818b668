/*
 * Carries the album id whose lookup produced an error.
 */
package com.melritia.remotecore.events;

public class AlbumLookupErrorEvent
{
	public String m_albumId;

	public AlbumLookupErrorEvent(String albumId)
	{
		m_albumId = albumId;
	}
}

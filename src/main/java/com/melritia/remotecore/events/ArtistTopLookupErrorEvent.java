/*
 * Carries the artist id whose top lookup produced an error.
 */
package com.melritia.remotecore.events;

public class ArtistTopLookupErrorEvent
{
	public String m_artistId;

	public ArtistTopLookupErrorEvent(String artistId)
	{
		m_artistId = artistId;
	}
}

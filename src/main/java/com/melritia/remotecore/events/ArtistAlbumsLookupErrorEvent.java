/*
 * Carries the artist id whose albums lookup produced an error.
 */
package com.melritia.remotecore.events;

public class ArtistAlbumsLookupErrorEvent
{
	public String m_artistId;

	public ArtistAlbumsLookupErrorEvent(String artistId)
	{
		m_artistId = artistId;
	}
}

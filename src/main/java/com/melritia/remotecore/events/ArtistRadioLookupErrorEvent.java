/*
 * Carries the artist id whose radio lookup produced an error.
 */
package com.melritia.remotecore.events;

public class ArtistRadioLookupErrorEvent
{
	public String m_artistId;

	public ArtistRadioLookupErrorEvent(String artistId)
	{
		m_artistId = artistId;
	}
}

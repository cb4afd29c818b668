/*
 * Carries the artist id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotRelatedArtistsEvent
{
	public String m_artistId;

	public GotRelatedArtistsEvent(String artistId)
	{
		m_artistId = artistId;
	}
}

/*
 * Carries the artist id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotArtistEvent
{
	public String m_artistId;

	public GotArtistEvent(String artistId)
	{
		m_artistId = artistId;
	}
}

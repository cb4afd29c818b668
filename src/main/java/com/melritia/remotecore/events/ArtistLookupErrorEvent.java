/*
 * Carries an artist id and the error text from its lookup.
 */
package com.melritia.remotecore.events;

public class ArtistLookupErrorEvent
{
	public String m_artistId;
	public String m_error;

	public ArtistLookupErrorEvent(String artistId, String error)
	{
		m_artistId = artistId;
		m_error = error;
	}
}

/*
 * Carries an artist name and the error text from its search.
 */
package com.melritia.remotecore.events;

public class ArtistSearchErrorEvent
{
	public String m_artistName;
	public String m_error;

	public ArtistSearchErrorEvent(String artistName, String error)
	{
		m_artistName = artistName;
		m_error = error;
	}
}

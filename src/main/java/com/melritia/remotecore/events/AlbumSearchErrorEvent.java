/*
 * Carries an album name and the error text from its search.
 */
package com.melritia.remotecore.events;

public class AlbumSearchErrorEvent
{
	public String m_albumName;
	public String m_error;

	public AlbumSearchErrorEvent(String albumName, String error)
	{
		m_albumName = albumName;
		m_error = error;
	}
}

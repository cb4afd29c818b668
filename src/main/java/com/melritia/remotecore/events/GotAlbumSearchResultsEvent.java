/*
 * Carries one string id set through the constructor argument.
 */
package com.melritia.remotecore.events;

public class GotAlbumSearchResultsEvent
{
	public String m_id;

	public GotAlbumSearchResultsEvent(String id)
	{
		m_id = id;
	}
}

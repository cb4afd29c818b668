/*
 * Carries one string id set through the constructor argument.
 */
package com.melritia.remotecore.events;

public class GotArtistSearchResultsEvent
{
	public String m_id;

	public GotArtistSearchResultsEvent(String id)
	{
		m_id = id;
	}
}

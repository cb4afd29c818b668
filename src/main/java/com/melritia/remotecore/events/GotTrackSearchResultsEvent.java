/*
 * Carries one string id set through the constructor argument.
 */
package com.melritia.remotecore.events;

public class GotTrackSearchResultsEvent
{
	public String m_id;

	public GotTrackSearchResultsEvent(String id)
	{
		m_id = id;
	}
}

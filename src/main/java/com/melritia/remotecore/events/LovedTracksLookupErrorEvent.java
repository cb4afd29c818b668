/*
 * Carries a user id and error text for a failed loved-tracks lookup.
 */
package com.melritia.remotecore.events;

public class LovedTracksLookupErrorEvent
{
	public String m_userId;
	public String m_error;

	public LovedTracksLookupErrorEvent(String userId, String error)
	{
		m_userId = userId;
		m_error = error;
	}
}

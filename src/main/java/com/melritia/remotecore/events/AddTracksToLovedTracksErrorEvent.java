/*
 * Carries a user id and error text for a failed loved-tracks add.
 */
package com.melritia.remotecore.events;

public class AddTracksToLovedTracksErrorEvent
{
	public String m_userId;
	public String m_error;

	public AddTracksToLovedTracksErrorEvent(String userId, String error)
	{
		m_userId = userId;
		m_error = error;
	}

}

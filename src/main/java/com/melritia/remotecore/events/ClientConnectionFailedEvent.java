/*
 * Carries the unique id of a client whose connection failed.
 */
package com.melritia.remotecore.events;

public class ClientConnectionFailedEvent
{
	public String m_uniqueId;

	public ClientConnectionFailedEvent(String uniqueId)
	{
		m_uniqueId = uniqueId;
	}
}

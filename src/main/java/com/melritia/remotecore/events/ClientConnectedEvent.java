/*
 * Carries a client's unique id; ConnectionMgr saves it as the last client.
 */
package com.melritia.remotecore.events;

public class ClientConnectedEvent
{
	public String m_uniqueId;

	public ClientConnectedEvent(String uniqueId)
	{
		m_uniqueId = uniqueId;
	}
}

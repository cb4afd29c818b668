/*
 * Carries a client id; ConnectionMgr resets state without reading it.
 */
package com.melritia.remotecore.events;

public class ClientDisconnectedEvent
{
	public String m_clientId;

	public ClientDisconnectedEvent(String clientId)
	{
		m_clientId = clientId;
	}
}

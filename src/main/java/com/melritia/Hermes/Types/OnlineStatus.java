package com.melritia.Hermes.Types;

public class OnlineStatus
{
	public boolean m_ignore;	// Temporarily ignore this client's status. Set to true when messages are sent to this client, and then reset to false when we will use the status for other things
	
	/**
	 * A new status starts not ignored, and callers set m_ignore themselves.
	 */
	public OnlineStatus()
	{
		m_ignore = false;
	}
}

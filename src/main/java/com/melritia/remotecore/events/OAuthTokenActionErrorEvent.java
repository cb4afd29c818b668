/*
 * Carries a service name and action string for a failed OAuth token action.
 */
package com.melritia.remotecore.events;

public class OAuthTokenActionErrorEvent
{
	public String m_serviceName;
	public String m_action;

	public OAuthTokenActionErrorEvent(String serviceName, String action)
	{
		m_serviceName = serviceName;
		m_action = action;
	}
}

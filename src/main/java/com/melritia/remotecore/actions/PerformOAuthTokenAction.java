package com.melritia.remotecore.actions;

/**
 * Asks for an OAuth token action (get or refresh) for a service.
 */
public class PerformOAuthTokenAction {
	public String m_serviceName;
	public String m_action;
	public String m_code;
	public PerformOAuthTokenAction(String serviceName, String action, String code) {
		m_serviceName = serviceName;
		m_action = action;
		m_code = code;
	}
}

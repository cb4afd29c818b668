/*
 * Bundles the result of an OAuth token action for a named service. It carries the action, code,
 * access token, expiry as a long count of seconds, and refresh token, all set once by the
 * constructor.
 */
package com.melritia.remotecore.events;

public class OAuthTokenActionPerformedEvent
{
	public String m_serviceName;
	public String m_action;
	public String m_code;
	public String m_oauthToken;
	public long m_expiresInSeconds;
	public String m_refreshToken;

	public OAuthTokenActionPerformedEvent(String serviceName, String action, String code, String oauthToken, long expiresInSeconds, String refreshToken)
	{
		m_serviceName = serviceName;
		m_action = action;
		m_code = code;
		m_oauthToken = oauthToken;
		m_expiresInSeconds = expiresInSeconds;
		m_refreshToken = refreshToken;
	}
}

package com.melritia.remotecore.oauth;

import com.melritia.remotecore.RemoteCoreService;

/**
 * Keeper of the OAuth tokens of remote services. The music service signs in through its own SDK
 * session, so no token is kept here.
 */
public class OAuthTokenKeeper {
	private RemoteCoreService m_service;

	public OAuthTokenKeeper(RemoteCoreService service) {
		m_service = service;
	}
}

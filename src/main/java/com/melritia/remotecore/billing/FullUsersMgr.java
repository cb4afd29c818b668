package com.melritia.remotecore.billing;

import com.melritia.remotecore.RemoteCoreService;

/**
 * Users listed as full-version users. None is honoured: the version stays unpaid.
 */
public class FullUsersMgr {
	private RemoteCoreService m_service;

	public FullUsersMgr(RemoteCoreService service) {
		m_service = service;
	}
}

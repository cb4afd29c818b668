package com.melritia.remotecore.billing;

import com.melritia.remotecore.RemoteCoreService;

/**
 * Promo codes that would grant the full version. None is honoured: the version stays unpaid.
 */
public class PromoMgr {
	private RemoteCoreService m_service;

	public PromoMgr(RemoteCoreService service) {
		m_service = service;
	}
}

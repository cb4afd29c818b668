package com.melritia.remotecore.actions;

/**
 * Looks up the user's radios.
 */
public class LookupUserRadiosAction {
	public String m_userId;
	public LookupUserRadiosAction(String userId) {
		m_userId = userId;
	}
}

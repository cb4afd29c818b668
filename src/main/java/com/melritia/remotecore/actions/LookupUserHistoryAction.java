package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's history, from the index.
 */
public class LookupUserHistoryAction {
	public String m_userId;
	public int m_index;
	public LookupUserHistoryAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's folders, from the index.
 */
public class LookupUserFoldersAction {
	public String m_userId;
	public int m_index;
	public LookupUserFoldersAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

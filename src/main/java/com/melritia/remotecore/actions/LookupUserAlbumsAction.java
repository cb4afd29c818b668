/*
 * Carries a user id and an int index, both stored as passed.
 */
package com.melritia.remotecore.actions;

public class LookupUserAlbumsAction {
	public String m_userId;
	public int m_index;
	public LookupUserAlbumsAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's personal tracks, from the index.
 */
public class LookupUserPersonalTracksAction {
	public String m_userId;
	public int m_index;
	public LookupUserPersonalTracksAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

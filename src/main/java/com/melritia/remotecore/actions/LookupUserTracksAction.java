package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's tracks, from the index.
 */
public class LookupUserTracksAction {
	public String m_userId;
	public int m_index;
	public LookupUserTracksAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

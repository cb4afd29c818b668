package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's artists, from the index.
 */
public class LookupUserArtistsAction {
	public String m_userId;
	public int m_index;
	public LookupUserArtistsAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

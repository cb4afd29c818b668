package com.melritia.remotecore.actions;

/**
 * Looks up a page of the user's playlists, from the index.
 */
public class LookupUserPlaylistsAction {
	public String m_userId;
	public int m_index;
	public LookupUserPlaylistsAction(String userId, int index) {
		m_userId = userId;
		m_index = index;
	}
}

package com.melritia.remotecore.actions;

/**
 * Searches albums by name, from the index.
 */
public class SearchAlbumAction {
	public String m_albumName;
	public int m_index;
	public SearchAlbumAction(String albumName, int index) {
		m_albumName = albumName;
		m_index = index;
	}
}

package com.melritia.remotecore.actions;

/**
 * Searches artists by name, from the index.
 */
public class SearchArtistAction {
	public String m_artistName;
	public int m_index;
	public SearchArtistAction(String artistName, int index) {
		m_artistName = artistName;
		m_index = index;
	}
}

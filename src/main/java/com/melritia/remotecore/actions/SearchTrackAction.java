package com.melritia.remotecore.actions;

/**
 * Searches tracks by name, from the index.
 */
public class SearchTrackAction {
	public String m_trackName;
	public int m_index;
	public SearchTrackAction(String trackName, int index) {
		m_trackName = trackName;
		m_index = index;
	}
}

/*
 * Carries a playlist id and an int index, both stored exactly as passed.
 */
package com.melritia.remotecore.actions;

public class LookupPlaylistAction {
	public String m_playlistId;
	public int m_index;
	public LookupPlaylistAction(String playlistId, int index) {
		m_playlistId = playlistId;
		m_index = index;
	}
}

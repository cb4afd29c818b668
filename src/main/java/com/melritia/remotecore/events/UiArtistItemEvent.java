/*
 * Carries the clicked artist's id together with its display name.
 */
package com.melritia.remotecore.events;

/**
 * User clicked on Artist Item
 * 
 */
public class UiArtistItemEvent {
	public String m_artistId;
	public String m_artistName;

	public UiArtistItemEvent(String artistId, String artistName) {
		m_artistId = artistId;
		m_artistName = artistName;
	}
}

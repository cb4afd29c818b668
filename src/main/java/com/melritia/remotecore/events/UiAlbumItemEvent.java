/*
 * Carries the clicked album's id together with its display name.
 */
package com.melritia.remotecore.events;

/**
 * User clicked on Album Item
 * 
 */
public class UiAlbumItemEvent {
	public String m_albumId;
	public String m_albumName;

	public UiAlbumItemEvent(String albumId, String albumName) {
		m_albumId = albumId;
		m_albumName = albumName;
	}
}

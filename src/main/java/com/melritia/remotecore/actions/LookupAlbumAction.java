/*
 * Carries one album id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupAlbumAction {
	public String m_albumId;
	public LookupAlbumAction(String albumId) {
		m_albumId = albumId;
	}
}

/*
 * Takes an artist id string and initialises the m_ret flag to false.
 */
package com.melritia.remotecore.actions;

public class HasRelatedArtistSyncAction {
	public String m_artistId;
	public boolean m_ret;
	public HasRelatedArtistSyncAction(String artistId) {
		m_artistId = artistId;
		m_ret = false;
	}
}

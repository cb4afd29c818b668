package com.melritia.remotecore.actions;

/**
 * Fetches the related artists of the artist again.
 */
public class RefreshRelatedArtistsAction {
	public String m_artistId;
	public RefreshRelatedArtistsAction(String artistId) {
		m_artistId = artistId;
	}
}

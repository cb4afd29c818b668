/*
 * Carries one artist id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupRelatedArtistsAction {
	public String m_artistId;
	public LookupRelatedArtistsAction(String artistId) {
		m_artistId = artistId;
	}
}

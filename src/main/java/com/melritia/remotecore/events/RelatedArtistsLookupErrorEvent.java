/*
 * Pairs the artist id whose related-artists lookup failed with a message describing the failure.
 */
package com.melritia.remotecore.events;

/**
 * Error while obtaining related artists
 * 
 */
public class RelatedArtistsLookupErrorEvent {
	public String m_artistId;
	public String m_msg;

	public RelatedArtistsLookupErrorEvent(String artistId, String msg) {
		m_artistId = artistId;
		m_msg = msg;
	}
}

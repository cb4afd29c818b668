/*
 * Pairs the track id of a failed details lookup with the error text that describes the failure.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetTrackDetailsCommand}
 * error
 * 
 */
public class TrackLookupErrorEvent {
	public String m_trackId;
	public String m_error;

	public TrackLookupErrorEvent(final String trackId, final String error) {
		m_trackId = trackId;
		m_error = error;
	}
}

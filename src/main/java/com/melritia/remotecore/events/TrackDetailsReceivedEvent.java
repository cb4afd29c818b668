/*
 * Pairs a track id with its fetched details, so receivers can match each result to the request
 * that asked for it.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.TrackItem;

/**
 * Track details received
 */
public class TrackDetailsReceivedEvent {
	public String m_trackId;
	public TrackItem m_trackItem;

	public TrackDetailsReceivedEvent(String trackId, TrackItem trackItem) {
		m_trackId = trackId;
		m_trackItem = trackItem;
	}
}

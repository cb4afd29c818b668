/*
 * Carries one track id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupTrackAction {
	public String m_trackId;
	public LookupTrackAction(String trackId) {
		m_trackId = trackId;
	}
}

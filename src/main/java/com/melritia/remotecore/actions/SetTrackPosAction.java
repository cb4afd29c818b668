package com.melritia.remotecore.actions;

/**
 * Moves the player of the client to the given track position.
 */
public class SetTrackPosAction {
	public String m_clientId;
	public int m_trackPos;
	public SetTrackPosAction(String clientId, int trackPos) {
		m_clientId = clientId;
		m_trackPos = trackPos;
	}
}

/*
 * Holds an int track position, which starts at Java's default of 0.
 */
package com.melritia.remotecore.actions;

public class GetCurrentTrackPosSyncAction {
	public int m_trackPos;
	public GetCurrentTrackPosSyncAction() {

	}
}

/*
 * Holds a TrackItem reference, which is null after the empty constructor runs.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.TrackItem;

public class GetCurrentTrackSyncAction {
	public TrackItem m_trackItem;
	public GetCurrentTrackSyncAction() {
	}
}

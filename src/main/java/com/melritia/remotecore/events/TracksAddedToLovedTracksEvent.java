/*
 * Lists the ids of the tracks that were added to loved tracks.
 */
package com.melritia.remotecore.events;

import java.util.ArrayList;

public class TracksAddedToLovedTracksEvent {
	public ArrayList<String> m_tracksIds;

	public TracksAddedToLovedTracksEvent(ArrayList<String> tracksIds) {
		m_tracksIds = tracksIds;
	}
}

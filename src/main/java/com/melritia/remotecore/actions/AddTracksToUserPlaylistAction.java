/*
 * Pairs a list of TrackItem objects with a PlaylistItem; unlike AddTrackToPlaylistAction it holds
 * whole item objects rather than id strings, and both references are stored as passed.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.TrackItem;

import java.util.ArrayList;

public class AddTracksToUserPlaylistAction {
    public ArrayList<TrackItem> m_trackItems;
    public PlaylistItem m_playlistItem;
    public AddTracksToUserPlaylistAction(ArrayList<TrackItem> trackItems, PlaylistItem playlistItem) {
        m_trackItems = trackItems;
        m_playlistItem = playlistItem;
    }
}

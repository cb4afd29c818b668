/*
 * Wraps a list of TrackItem objects, kept by reference, and has no user id, unlike
 * AddTracksToLovedTracksAction.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.TrackItem;

import java.util.ArrayList;

public class AddTracksToUserLovedTracksAction {
    public ArrayList<TrackItem> m_trackItems;
    public AddTracksToUserLovedTracksAction(ArrayList<TrackItem> trackItems) {
        m_trackItems = trackItems;
    }
}

/*
 * Pairs a user id with a list of track ids, both stored as passed, with the list kept by
 * reference.
 */
package com.melritia.remotecore.actions;

import java.util.ArrayList;

public class AddTracksToLovedTracksAction {
    public String m_userId;
    public ArrayList<String> m_tracksIds;
    public AddTracksToLovedTracksAction(String userId, ArrayList<String> tracksIds) {
        m_userId = userId;
        m_tracksIds = tracksIds;
    }
}

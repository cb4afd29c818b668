/*
 * Carries a playlist id and a list of track ids; the constructor stores the list reference as
 * given, without copying.
 */
package com.melritia.remotecore.actions;

import java.util.ArrayList;

public class AddTrackToPlaylistAction {
    public String m_playlistId;
    public ArrayList<String> m_tracksIds;
    public AddTrackToPlaylistAction(String playlistId, ArrayList<String> tracksIds) {
        m_playlistId = playlistId;
        m_tracksIds = tracksIds;
    }
}

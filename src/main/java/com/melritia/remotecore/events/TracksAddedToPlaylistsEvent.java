package com.melritia.remotecore.events;

import java.util.ArrayList;

/**
 * Emmitted when a list of trackIds were added to playlistId
 */
public class TracksAddedToPlaylistsEvent {
    public String m_playlistId;
    public ArrayList<String> m_tracksIds;

    /**
     * One playlist id with many track ids; the list is shared, not copied.
     */
    public TracksAddedToPlaylistsEvent(final String playlistId,
                                     final ArrayList<String> tracksIds) {
        m_playlistId = playlistId;
        m_tracksIds = tracksIds;
    }
}

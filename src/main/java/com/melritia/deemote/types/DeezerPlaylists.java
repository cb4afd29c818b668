/*
 * Carries a mutable list of DeezerPlaylist entries as a kind of DeezerItems.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerPlaylists extends DeezerItems {
    /**
     * Starts empty, so getData returns a non-null list until setData passes null.
     */
    private ArrayList<DeezerPlaylist> data = new ArrayList<DeezerPlaylist>();

    public ArrayList<DeezerPlaylist> getData() {
        return data;
    }

    public void setData(ArrayList<DeezerPlaylist> data) {
        this.data = data;
    }
}

/*
 * A list of tracks with paging fields; data starts empty, so an answer without a data key still
 * yields a non-null list.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerTracks extends DeezerItems {
    private ArrayList<DeezerTrack> data = new ArrayList<DeezerTrack>();

    public ArrayList<DeezerTrack> getData() {
        return data;
    }
}

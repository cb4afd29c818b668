/*
 * Carries a mutable list of DeezerArtist entries as a kind of DeezerItems.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerArtists extends DeezerItems {
    /**
     * Starts empty, so getData returns a non-null list until setData passes null.
     */
    private ArrayList<DeezerArtist> data = new ArrayList<DeezerArtist>();

    public ArrayList<DeezerArtist> getData() {
        return data;
    }

    public void setData(ArrayList<DeezerArtist> data) {
        this.data = data;
    }
}

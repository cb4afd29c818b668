/*
 * Carries a mutable list of DeezerAlbum entries as a kind of DeezerItems.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerAlbums extends DeezerItems {
    /**
     * Starts empty, so getData returns a non-null list until setData passes null.
     */
    private ArrayList<DeezerAlbum> data = new ArrayList<DeezerAlbum>();

    public ArrayList<DeezerAlbum> getData() {
        return data;
    }

    public void setData(ArrayList<DeezerAlbum> data) {
        this.data = data;
    }
}

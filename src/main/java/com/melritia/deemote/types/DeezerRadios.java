/*
 * Carries a mutable list of DeezerRadio entries as a kind of DeezerItems.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerRadios extends DeezerItems {
    /**
     * Starts empty, so getData returns a non-null list until setData passes null.
     */
    private ArrayList<DeezerRadio> data = new ArrayList<DeezerRadio>();

    public ArrayList<DeezerRadio> getData() {
        return data;
    }

    public void setData(ArrayList<DeezerRadio> data) {
        this.data = data;
    }
}

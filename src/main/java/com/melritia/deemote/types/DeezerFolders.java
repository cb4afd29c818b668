/*
 * Carries a mutable list of DeezerFolder entries as a kind of DeezerItems.
 */
package com.melritia.deemote.types;

import java.util.ArrayList;

public class DeezerFolders extends DeezerItems {
    /**
     * Starts empty, so getData returns a non-null list until setData passes null.
     */
    private ArrayList<DeezerFolder> data = new ArrayList<DeezerFolder>();

    public ArrayList<DeezerFolder> getData() {
        return data;
    }

    public void setData(ArrayList<DeezerFolder> data) {
        this.data = data;
    }
}

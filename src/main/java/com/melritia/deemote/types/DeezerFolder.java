package com.melritia.deemote.types;

import java.util.ArrayList;

/**
 * A folder; its playlists and albums come from folder/<id>/items and are set by DeezerRequests.
 */
public class DeezerFolder {
    private long id;
    private String title;
    public ArrayList<DeezerPlaylist> listPlaylist;
    public ArrayList<DeezerAlbum> listAlbum;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<DeezerPlaylist> getListPlaylist() {
        return listPlaylist;
    }

    public ArrayList<DeezerAlbum> getListAlbum() {
        return listAlbum;
    }
}

/*
 * Playlist read by Gson into private fields named after the JSON keys; absent booleans stay false
 * and absent numbers 0. tracks holds a list of tracks together with the total and next-page fields
 * of DeezerItems.
 */
package com.melritia.deemote.types;

public class DeezerPlaylist {
    private long id;
    private String title;
    private String picture;
    private boolean collaborative;
    private int duration;
    private boolean is_loved_track;
    private int nb_tracks;
    private DeezerTracks tracks;
    private String type;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isCollaborative() {
        return collaborative;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isIs_loved_track() {
        return is_loved_track;
    }

    public int getNb_tracks() {
        return nb_tracks;
    }

    public DeezerTracks getTracks() {
        return tracks;
    }

    public String getType() {
        return type;
    }
}

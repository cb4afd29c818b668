/*
 * Album as read from JSON by Gson, as DeezerDataReader does: Gson fills the private fields by
 * reflection, matching each JSON key to a field name, so keys like nb_tracks and release_date keep
 * their snake case, and renaming a field stops it being filled. A missing key leaves 0 or null;
 * artist and tracks are nested objects.
 */
package com.melritia.deemote.types;

public class DeezerAlbum {
    private long id;
    private String title;
    private String upc;
    private String cover;
    private int genre_id;
    private String label;
    private int nb_tracks;
    private int duration;
    private String release_date;
    private DeezerArtist artist;
    private DeezerTracks tracks;
    private String type;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUpc() {
        return upc;
    }

    public String getCover() {
        return cover;
    }

    public int getGenre_id() {
        return genre_id;
    }

    public String getLabel() {
        return label;
    }

    public int getNb_tracks() {
        return nb_tracks;
    }

    public int getDuration() {
        return duration;
    }

    public String getRelease_date() {
        return release_date;
    }

    public DeezerArtist getArtist() {
        return artist;
    }

    public DeezerTracks getTracks() {
        return tracks;
    }

    public String getType() {
        return type;
    }
}

/*
 * Track read by Gson into fields named after the JSON keys, so renaming one stops it being filled.
 * artist and album are nested objects. Numbers missing from the JSON, bpm and gain included, stay
 * 0, and missing strings stay null.
 */
package com.melritia.deemote.types;

public class DeezerTrack {
    private long id;
    private String title;
    private String isrc;
    private int duration;
    private int track_position;
    private int disk_number;
    private String release_date;
    private float bpm;
    private float gain;
    private DeezerArtist artist;
    private DeezerAlbum album;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIsrc() {
        return isrc;
    }

    public int getDuration() {
        return duration;
    }

    public int getTrack_position() {
        return track_position;
    }

    public int getDisk_number() {
        return disk_number;
    }

    public String getRelease_date() {
        return release_date;
    }

    public float getBpm() {
        return bpm;
    }

    public float getGain() {
        return gain;
    }

    public DeezerArtist getArtist() {
        return artist;
    }

    public DeezerAlbum getAlbum() {
        return album;
    }
}

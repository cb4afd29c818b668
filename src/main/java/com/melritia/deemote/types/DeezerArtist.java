/*
 * Artist read by Gson like the other types; its picture URL serves as the thumbnail through
 * DeezerThumbnailable.
 */
package com.melritia.deemote.types;

public class DeezerArtist implements DeezerThumbnailable {
    private long id;
    private String name;
    private String picture;
    private int nb_album;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNb_album() {
        return nb_album;
    }

    /**
     * Null when the JSON had no picture key.
     */
    @Override
    public String getThumbnailUrl() {
        return picture;
    }
}

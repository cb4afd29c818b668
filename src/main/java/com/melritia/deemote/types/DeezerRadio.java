/*
 * Radio read by Gson: id, title and picture URL, each 0 or null when absent.
 */
package com.melritia.deemote.types;

public class DeezerRadio {
    private long id;
    private String title;
    private String picture;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }
}

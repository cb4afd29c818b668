/*
 * User read by Gson; unlike the other types its id is a String, which Gson also fills from a
 * numeric JSON value, and absent fields stay null.
 */
package com.melritia.deemote.types;

public class DeezerUser {
    private String id;
    private String name;
    private String firstname;
    private String lastname;
    private String picture;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getPicture() {
        return picture;
    }
}

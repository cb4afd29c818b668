/*
 * Carries one artist id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupArtistAction {
    public String m_artistId;
    public LookupArtistAction(String artistId) {
        m_artistId = artistId;
    }
}

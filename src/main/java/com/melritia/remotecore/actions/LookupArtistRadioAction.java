/*
 * Carries one artist id string, stored unchanged: the same data as LookupArtistAction under a
 * different type.
 */
package com.melritia.remotecore.actions;

public class LookupArtistRadioAction {
    public String m_artistId;
    public LookupArtistRadioAction(String artistId) {
        m_artistId = artistId;
    }
}

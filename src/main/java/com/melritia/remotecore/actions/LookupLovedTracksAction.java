/*
 * Carries a user id and an index; the one-argument constructor sets the index to 0, and the
 * two-argument one takes it as given.
 */
package com.melritia.remotecore.actions;

public class LookupLovedTracksAction {
    public String m_userId;
    public int m_index;
    public LookupLovedTracksAction(String userId) {
        m_userId = userId;
        m_index = 0;
    }
    public LookupLovedTracksAction(String userId, int index) {
        m_userId = userId;
        m_index = index;
    }
}

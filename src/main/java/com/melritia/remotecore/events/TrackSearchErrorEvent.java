/*
 * Carries the searched track name and the error text. The name identifies which of several
 * searches failed.
 */
package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.SearchTrackCommand} error
 *
 */
public class TrackSearchErrorEvent {
    public String m_trackName;
    public String m_error;

    public TrackSearchErrorEvent(final String trackName, final String error) {
        m_trackName = trackName;
        m_error = error;
    }
}

/*
 * Public fields that NotificationsMgr saves through ObjectFile: the two on/off flags plus the
 * track, artist, player state and type last shown.
 */
package com.melritia.remotecore.notifications;

import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;

public class NotificationStatus {
    public boolean m_allowNotifications;
    public boolean m_stopNotifications;
    public String m_notificationTrack;
    public String m_notificationArtist;
    public PlayerState m_notificationPlayerState;
    public PlayerType m_notificationPlayerType;
}

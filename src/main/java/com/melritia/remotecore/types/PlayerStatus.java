/*
 * Snapshot of a player: its state and volume, flags for enabled controls, the repeat and shuffle
 * settings and player type, and the current track, artist and album ids and names, with position
 * and duration.
 */
package com.melritia.remotecore.types;

public class PlayerStatus {
	public PlayerState m_status;
	public int m_volume;
	public boolean m_prevEnabled;
	public boolean m_nextEnabled;
	public boolean m_repeatEnabled;
	public boolean m_shuffleEnabled;
	public boolean m_likeEnabled;
	public boolean m_dislikeEnabled;
	public boolean m_lyricsEnabled;
	public RepeatType m_repeat;
	public boolean m_shuffle;
	public PlayerType m_playerType;
	public String m_trackName;
	public String m_artistName;
	public String m_trackId;
	public String m_albumId;
	public String m_coverId;
	public String m_artistId;
	public int m_position;
	public int m_duration;
	public String m_albumName;
}

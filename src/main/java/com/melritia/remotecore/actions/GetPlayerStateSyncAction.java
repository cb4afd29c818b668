/*
 * Plain holder for player status with no declared constructor, so every field starts at Java's
 * defaults of false, 0 or null; m_stateReceived therefore begins false.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;
import com.melritia.remotecore.types.RepeatType;

public class GetPlayerStateSyncAction {
	public boolean m_stateReceived;
	public PlayerState m_playerState;
	public PlayerType m_playerType;
	public int m_volumeLevel;
	public boolean m_shuffle;
	public boolean m_shuffleEnabled;
	public boolean m_prevEnabled;
	public boolean m_nextEnabled;
	public RepeatType m_repeatType;
	public boolean m_repeatEnabled;
	public boolean m_dislikeEnabled;
	public boolean m_likeEnabled;
	public boolean m_lyricsEnabled;
}

package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerItem;

/**
 * User clicked on Queue Item
 * 
 */
public class UiQueueItemEvent {
	public int m_position; // position that we need to play in the local
							// playlist, not the position in the list of the
							// service
	public PlayerItem m_playerItem;
	public PlayerItem m_contextPlayerItem;
	public boolean m_last;

	/**
	 * Argument order matches the fields; position and last flag are stored without checks.
	 */
	public UiQueueItemEvent(int position, PlayerItem playerItem,
			PlayerItem contextPlayerItem, boolean last) {
		m_position = position;
		m_playerItem = playerItem;
		m_contextPlayerItem = contextPlayerItem;
		m_last = last;
	}
}

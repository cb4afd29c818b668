package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PlayerStatus;

/**
 * Result of a player state change
 * 
 */
public class PlayerStateReceivedEvent {
	/**
	 * Starts as a new PlayerStatus, so a fresh event never holds null.
	 */
	public PlayerStatus m_status = new PlayerStatus();
}

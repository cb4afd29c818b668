package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerActionType;

/**
 * A player command (play, pause, next...) sent to the client.
 */
public class PlayerAction {
	public String m_clientId;
	public PlayerActionType m_playerAction;
	public PlayerAction(String clientId, PlayerActionType playerAction) {
		m_clientId = clientId;
		m_playerAction = playerAction;
	}
}

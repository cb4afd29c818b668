/*
 * Plain carrier, filled once by the constructor: the target client id, the item whose radio is
 * wanted and the user id, all public fields.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PlayerItem;

/**
 * Starts the radio of the item.
 */
public class PlayItemRadioAction {
	public String m_clientId;
	public PlayerItem m_playerItem;
	public String m_userId;
	public PlayItemRadioAction(String clientId, PlayerItem playerItem, String userId) {
		m_clientId = clientId;
		m_playerItem = playerItem;
		m_userId = userId;
	}
}

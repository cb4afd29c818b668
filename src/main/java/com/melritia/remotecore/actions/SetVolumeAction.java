package com.melritia.remotecore.actions;

/**
 * Sets the player volume of the client.
 */
public class SetVolumeAction {
	public String m_clientId;
	public int m_volume;
	public SetVolumeAction(String clientId, int volume) {
		m_clientId = clientId;
		m_volume = volume;
	}
}

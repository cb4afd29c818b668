package com.melritia.remotecore.events;

/**
 * Sends when Player user name is different to local user name
 * 
 */
public class UsersDontMatchEvent {
	public String m_localUserName;
	public String m_playerUserName;

	/**
	 * Local name comes first, player name second; swapping them inverts the message.
	 */
	public UsersDontMatchEvent(String localUserName, String playerUserName) {
		m_localUserName = localUserName;
		m_playerUserName = playerUserName;
	}
}

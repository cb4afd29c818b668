/*
 * Carries a paired client's id and the new name to give it.
 */
package com.melritia.remotecore.actions;

/**
 * Renames the paired client.
 */
public class SetClientNameAction {
	public String m_clientId;
	public String m_name;
	public SetClientNameAction(String clientId, String name) {
		m_clientId = clientId;
		m_name = name;
	}
}

/*
 * Holds m_isConnected, which the empty constructor leaves at Java's default of false.
 */
package com.melritia.remotecore.actions;

public class ClientIsConnectedSyncAction {
	public boolean m_isConnected;
	public ClientIsConnectedSyncAction() {
	}
}

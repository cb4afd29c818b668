/*
 * Holds one client id string, left null by the empty constructor.
 */
package com.melritia.remotecore.actions;

public class GetCurrentClientSyncAction {
	public String m_clientId;
	public GetCurrentClientSyncAction() {
	}
}

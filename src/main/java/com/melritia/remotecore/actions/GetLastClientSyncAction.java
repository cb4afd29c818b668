/*
 * Holds one client id string, which stays null until assigned because the constructor is empty.
 */
package com.melritia.remotecore.actions;

public class GetLastClientSyncAction {
	public String m_clientId;
	public GetLastClientSyncAction() {
	}
}

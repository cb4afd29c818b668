/*
 * Carries one folder id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupFolderAction {
	public String m_folderId;
	public LookupFolderAction(String folderId) {
		m_folderId = folderId;
	}
}

/*
 * Holds one flag, m_isFullVersion, which the constructor sets to false.
 */
package com.melritia.remotecore.actions;

public class IsFullVersionSyncAction {
	public boolean m_isFullVersion;
	public IsFullVersionSyncAction() {
		m_isFullVersion = false;
	}
}

/*
 * Holds one flag, m_can, which the constructor sets to false.
 */
package com.melritia.remotecore.actions;

public class CanDisplayBuyDialogSyncAction {
	public boolean m_can;
	public CanDisplayBuyDialogSyncAction() {
		m_can = false;
	}
}

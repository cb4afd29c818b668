/*
 * Holds one flag, m_can, initialised to false by the constructor.
 */
package com.melritia.remotecore.actions;

public class CanDisplayRateDialogSyncAction {
	public boolean m_can;
	public CanDisplayRateDialogSyncAction() {
		m_can = false;
	}
}

/*
 * Holds a list of DiagnosticItem values; m_connectionTestStatus is null after construction because
 * the constructor sets nothing.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.DiagnosticItem;

import java.util.ArrayList;

public class GetConnectionTestStatusSyncAction {
	public ArrayList<DiagnosticItem> m_connectionTestStatus;
	public GetConnectionTestStatusSyncAction() {
	}
}

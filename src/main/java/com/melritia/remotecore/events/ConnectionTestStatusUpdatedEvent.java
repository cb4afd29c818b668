/*
 * Holds the list of DiagnosticItem entries given to the constructor, storing that reference rather
 * than a copy.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.DiagnosticItem;

import java.util.ArrayList;

public class ConnectionTestStatusUpdatedEvent
{
	public ArrayList<DiagnosticItem> m_connectionTestStatus;

	public ConnectionTestStatusUpdatedEvent(ArrayList<DiagnosticItem> connectionTestStatus)
	{
		m_connectionTestStatus = connectionTestStatus;
	}
}

/*
 * Reports a failed client connection, identified by its unique id.
 */
package com.melritia.remotecore.events;

public class UiClientConnectionFailedEvent {
	public String m_uniqueId;

	public UiClientConnectionFailedEvent(String uniqueId) {
		m_uniqueId = uniqueId;
	}
}

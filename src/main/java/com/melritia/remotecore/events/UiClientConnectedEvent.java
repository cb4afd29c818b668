/*
 * Reports a client connection, identified by its unique id.
 */
package com.melritia.remotecore.events;

public class UiClientConnectedEvent {
	public String m_uniqueId;

	public UiClientConnectedEvent(String uniqueId) {
		m_uniqueId = uniqueId;
	}
}

/*
 * Carries one flag that tells whether an item was queued.
 */
package com.melritia.remotecore.events;

public class QueueItemReplyEvent {
	public boolean m_queued;

	public QueueItemReplyEvent(boolean queued) {
		m_queued = queued;
	}
}

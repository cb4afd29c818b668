package com.melritia.remotecore.events;

import com.melritia.remotecore.types.QueueItem;

/**
 * Queue item received for the given index
 * 
 */
public class QueueReceivedEvent {
	public int m_index;
	public QueueItem m_queueItem;

	/**
	 * The index is stored unchecked; negative or out-of-range values pass through.
	 */
	public QueueReceivedEvent(final int index, final QueueItem queueItem) {
		m_index = index;
		m_queueItem = queueItem;
	}
}

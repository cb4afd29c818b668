/*
 * Play queue; each new instance gets the Queue special id.
 */
package com.melritia.remotecore.types;

public class QueueItem extends PlayerItem {
	public int m_totalSize;
	public QueueItem() {
		m_id = SpecialItems.Queue.getId();
	}
}

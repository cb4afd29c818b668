/*
 * Pairs an album id with the AlbumItem received for it, both set in the constructor.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.AlbumItem;

public class AlbumReceivedEvent
{
	public String m_albumId;
	public AlbumItem m_albumItem;

	public AlbumReceivedEvent(String albumId, AlbumItem albumItem)
	{
		m_albumId = albumId;
		m_albumItem = albumItem;
	}
}

/*
 * Holds one AlbumSearchItem for a queried album name plus an int index, all three set by the
 * constructor.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.AlbumSearchItem;

public class AlbumSearchResultsEvent
{
	public String m_albumName;
	public AlbumSearchItem m_albumSearchItem;
	public int m_index;

	public AlbumSearchResultsEvent(String albumName, AlbumSearchItem albumSearchItem, int index)
	{
		m_albumName = albumName;
		m_albumSearchItem = albumSearchItem;
		m_index = index;
	}
}

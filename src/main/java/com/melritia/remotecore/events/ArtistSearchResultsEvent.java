/*
 * Holds one ArtistSearchItem for a queried artist name plus an int index, all three set by the
 * constructor.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.ArtistSearchItem;

public class ArtistSearchResultsEvent
{
	public String m_artistName;
	public ArtistSearchItem m_artistSearchItem;
	public int m_index;

	public ArtistSearchResultsEvent(String artistName, ArtistSearchItem artistSearchItem, int index)
	{
		m_artistName = artistName;
		m_artistSearchItem = artistSearchItem;
		m_index = index;
	}
}

/*
 * Pairs an artist id with the ArtistItem received for it, both set in the constructor.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.ArtistItem;

public class ArtistReceivedEvent
{
	public String m_artistId;
	public ArtistItem m_artistItem;

	public ArtistReceivedEvent(String artistId, ArtistItem artistItem)
	{
		m_artistId = artistId;
		m_artistItem = artistItem;
	}
}

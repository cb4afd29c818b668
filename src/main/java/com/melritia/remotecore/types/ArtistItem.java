/*
 * Artist data with a deep copy that builds on PlayerItem's copy.
 */
package com.melritia.remotecore.types;

import java.util.ArrayList;
import java.util.List;

public class ArtistItem extends PlayerItem {
	public int m_nbAlbums;
	public boolean m_hasRadio;
	public List<PlayerItem> m_relatedArtists;
	
	public void copyTo(ArtistItem dst) {
		super.copyTo(dst);
		dst.m_nbAlbums = m_nbAlbums;
		dst.m_hasRadio = m_hasRadio;
		// Each related artist is static type PlayerItem, so PlayerItem.copyTo runs. The new
		// ArtistItem then gets only PlayerItem fields.
		if (m_relatedArtists != null) {
			dst.m_relatedArtists = new ArrayList<PlayerItem>();
			for (PlayerItem itemArtist : m_relatedArtists) {
				ArtistItem dstArtist = new ArtistItem();
				itemArtist.copyTo(dstArtist);
				dst.m_relatedArtists.add(dstArtist);
			}
		}
	}
}

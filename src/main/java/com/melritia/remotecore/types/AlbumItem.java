/*
 * Album metadata on top of PlayerItem, with a deep copy and a joined artist-name string.
 */
package com.melritia.remotecore.types;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumItem extends PlayerItem {
	public int m_genreId;
	public String m_label;
	public List<ArtistItem> m_artist;
	public int m_nbTracks;
	public int m_duration;
	public Date m_releaseDate;
	public String m_territories;
	public String m_upc;
	
	/**
	 * Scalars, strings and the Date reference are copied as is. The artist list is rebuilt from
	 * fresh ArtistItem copies, so editing dst's list leaves the source's list unchanged. A null
	 * source list leaves dst.m_artist untouched.
	 */
	public void copyTo(AlbumItem dst) {
		super.copyTo(dst);
		dst.m_upc = m_upc;
		dst.m_genreId = m_genreId;
		dst.m_label = m_label;
		dst.m_nbTracks = m_nbTracks;
		dst.m_duration = m_duration;
		dst.m_releaseDate = m_releaseDate;
		dst.m_territories = m_territories;
		if (m_artist != null) {
			dst.m_artist = new ArrayList<ArtistItem>();
			for (ArtistItem itemArtist : m_artist) {
				ArtistItem dstArtist = new ArtistItem();
				itemArtist.copyTo(dstArtist);
				dst.m_artist.add(dstArtist);
			}
		}
	}
	
	/**
	 * Joins non-null names with ", " in list order and adds a separator only before a later name.
	 * For example, names A, null, B give "A, B". A null or empty list gives "".
	 */
	public String getArtistName() {
		String artistName = "";
		if (m_artist != null && m_artist.size() > 0) {
			for (int i = 0; i < m_artist.size(); ++i) {
				ArtistItem artist = m_artist.get(i);
				if (artist.m_name != null) {
					if (artistName.length() > 0) {
						artistName += ", ";
					}
					artistName += artist.m_name;
				}
			}
		}
		return artistName;
	}
}

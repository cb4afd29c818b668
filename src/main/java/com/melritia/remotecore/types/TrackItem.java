/*
 * Track metadata with a formatted length and an artist-name lookup that falls back to the album.
 */
package com.melritia.remotecore.types;

import java.util.Date;
import java.util.List;

public class TrackItem extends PlayerItem {
	public AlbumItem m_album;
	public List<ArtistItem> m_artist;
	public int m_duration;
	public boolean m_removableFromQueue;
	public String m_territories;
	public Date m_releaseDate;
	public int m_diskNumber;
	public int m_posInAlbum;
	public boolean m_explicit;
	public String m_addedAt;
	public float m_bpm;
	public float m_gain;
	public String m_isrc;
	
	/**
	 * m_duration is read as seconds: 125 gives "2m 5s" and 45 gives "45s". Zero or a negative
	 * value gives "".
	 */
	public String getLength() {
		String len = "";
		if (m_duration > 0) {
			if (m_duration >= 60) {
				len += Integer.toString(m_duration / 60) + "m ";
			}
			len += Integer.toString(m_duration % 60) + "s";
		}
		return len;
	}
	
	/**
	 * Only a null or empty artist list falls back to the album's artists. For example, names A and
	 * B give "A, B", while a list whose names are all null gives "".
	 */
	public String getArtistName() {
		String artistName = "";
		if (m_artist != null && m_artist.size() > 0) {
			for (int i = 0; i < m_artist.size(); ++i) {
				ArtistItem artist = m_artist.get(i);
				if (artist.m_name != null) {
					artistName += artist.m_name;
					if (i + 1 < m_artist.size()) {
						artistName += ", ";
					}
				}
			}
		}
		else if (m_album != null) {
			return m_album.getArtistName();
		}
		return artistName;
	}
}

/*
 * Fixed virtual item ids, all with the "remote:" prefix, mapped to enum constants and back.
 */
package com.melritia.remotecore.types;

public enum SpecialItems {
	LovedTracks("remote:lovedTracks"),
	Queue("remote:queue"),
	History("remote:history"),
	Library("remote:library"),
	Personal("remote:personal"),
	UserPlaylists("remote:playlists"),
	UserFolders("remote:folders"),
	UserAlbums("remote:albums"),
	UserArtists("remote:artists"),
	UserTracks("remote:tracks"),
	Playlist("remote:playlist"),
	Folder("remote:folder"),
	Album("remote:album"),
	Track("remote:track"),
	Artist("remote:artist"),
	Radio("remote:radio"),
	AlbumSearch("remote:albumSearch"),
	ArtistSearch("remote:artistSearch"),
	TrackSearch("remote:trackSearch"),
	RelatedArtists("remote:relatedArtists"),
	Radios("remote:radios"),
	UserPersonalTracks("remote:personalTracks"),
	UserHistory("remote:userHistory"),
	UserRadios("remote:userRadios");

	
	private SpecialItems(String id) {
		m_id = id;
	}
	
	public String getId() {
		return m_id;
	}
	
	/**
	 * Scans every constant with equals and returns the first match, or null when none match. A
	 * null id also yields null.
	 */
	public static SpecialItems getSpecialItem(String id) {
		for(SpecialItems item : SpecialItems.values()) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Set only by the constructor.
	 */
	String m_id;
}

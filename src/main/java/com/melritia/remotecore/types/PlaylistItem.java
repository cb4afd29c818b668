/*
 * Playlist counts and flags; it has no copyTo override, so copies keep only PlayerItem fields.
 */
package com.melritia.remotecore.types;

public class PlaylistItem extends PlayerItem {
	public int m_nbTracks;
	public int m_duration;
	public boolean m_hasMoreItems;
	public boolean m_public;
	public boolean m_collaborative;
	public boolean m_starredTracks;
}

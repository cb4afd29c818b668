/*
 * Carries an ArtistItem and a lookup flag, both stored as passed; there is no result field.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.ArtistItem;

public class GetRelatedArtistsSyncAction {
	public ArtistItem m_artistItem;
	public boolean m_lookup;
	public GetRelatedArtistsSyncAction(ArtistItem artistItem, boolean lookup) {
		m_artistItem = artistItem;
		m_lookup = lookup;
	}
}

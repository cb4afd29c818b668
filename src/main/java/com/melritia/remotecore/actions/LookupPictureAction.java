/*
 * Carries a picture URL, a cache-only flag, a PictureSize and a priority flag, each copied
 * straight from the constructor's arguments without checks.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PictureSize;

public class LookupPictureAction {
	public String m_pictureUrl;
	public boolean m_fromCacheOnly;
	public PictureSize m_pictureSize;
	public boolean m_priority;
	public LookupPictureAction(String pictureUrl, boolean fromCacheOnly, PictureSize pictureSize, boolean priority) {
		m_pictureUrl = pictureUrl;
		m_fromCacheOnly = fromCacheOnly;
		m_pictureSize = pictureSize;
		m_priority = priority;
	}
}

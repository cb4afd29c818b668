/*
 * Carries a picture URL and a PictureSize; the constructor sets m_recyclingBitmapDrawable to null
 * explicitly, so it stays null until something assigns a drawable.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PictureSize;

public class LookupPictureSyncAction {
	public String m_pictureUrl;
	public PictureSize m_pictureSize;
	public RecyclingBitmapDrawable m_recyclingBitmapDrawable;
	public LookupPictureSyncAction(String pictureUrl, PictureSize pictureSize) {
		m_pictureUrl = pictureUrl;
		m_pictureSize = pictureSize;
		m_recyclingBitmapDrawable = null;
	}
}

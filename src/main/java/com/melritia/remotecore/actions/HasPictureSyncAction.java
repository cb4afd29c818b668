/*
 * Carries a picture URL, a PictureSize and a resolve flag taken straight from the arguments, while
 * the constructor sets m_hasPicture to false.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.PictureSize;

public class HasPictureSyncAction {
	public String m_pictureUrl;
	public PictureSize m_pictureSize;
	public boolean m_hasPicture;
	public boolean m_resolveItem;
	public HasPictureSyncAction(String pictureUrl, PictureSize pictureSize, boolean resolveItem) {
		m_pictureUrl = pictureUrl;
		m_pictureSize = pictureSize;
		m_hasPicture = false;
		m_resolveItem = resolveItem;
	}
}

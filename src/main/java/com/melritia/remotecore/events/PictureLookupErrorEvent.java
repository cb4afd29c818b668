/*
 * Carries the URL and requested size of a picture whose lookup failed, so a receiver can match the
 * failure to its own request.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.PictureSize;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetPlayerPictureCommand} error
 * 
 */
public class PictureLookupErrorEvent {
	public String m_pictureUrl;
	public PictureSize m_pictureSize;

	public PictureLookupErrorEvent(final String pictureUrl,
			final PictureSize pictureSize) {
		m_pictureUrl = pictureUrl;
		m_pictureSize = pictureSize;
	}
}

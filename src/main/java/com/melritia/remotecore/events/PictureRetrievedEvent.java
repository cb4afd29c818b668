/*
 * Delivers a fetched picture together with the URL and size it was requested for. A receiver
 * compares both with what it asked for before using the drawable, since several requests for the
 * same URL at different sizes can be pending.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PictureSize;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetPlayerPictureCommand}
 * success
 * 
 */
public class PictureRetrievedEvent {
	public PictureSize m_pictureSize;

	public String m_pictureUrl;
	/**
	 * The loaded image for m_pictureUrl at m_pictureSize. The constructor stores it as passed.
	 */
	public RecyclingBitmapDrawable m_recyclingBitmapDrawable;

	public PictureRetrievedEvent(final String pictureUrl,
			final PictureSize pictureSize,
			final RecyclingBitmapDrawable recyclingBitmapDrawable) {
		m_pictureUrl = pictureUrl;
		m_recyclingBitmapDrawable = recyclingBitmapDrawable;
		m_pictureSize = pictureSize;
	}
}

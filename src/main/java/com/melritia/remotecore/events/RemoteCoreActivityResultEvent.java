package com.melritia.remotecore.events;

import android.content.Intent;

/**
 * Carries an activity result: request code, result code and data
 * 
 */
public class RemoteCoreActivityResultEvent {
	public int m_requestCode;
	public int m_resultCode;
	public Intent m_data;

	/**
	 * Data is stored as given and may be null; codes are not checked.
	 */
	public RemoteCoreActivityResultEvent(final int requestCode,
			final int resultCode, final Intent data) {
		m_requestCode = requestCode;
		m_resultCode = resultCode;
		m_data = data;
	}
}

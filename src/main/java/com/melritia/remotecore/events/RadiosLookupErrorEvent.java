package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetUserRadiosCommand}
 * error
 * 
 */
public class RadiosLookupErrorEvent {
	public String m_error;

	/**
	 * Carries the error text alone, with no user or radio id.
	 */
	public RadiosLookupErrorEvent(final String error) {
		m_error = error;
	}
}

package com.melritia.remotecore.events;

/**
 * Result of a {@link com.melritia.remotecore.commands.GetRadioCommand} error
 * 
 */
public class RadioLookupErrorEvent {
	public String m_radioId;

	/**
	 * Only the radio id is kept; unlike sibling error events, no error text.
	 */
	public RadioLookupErrorEvent(final String radioId) {
		m_radioId = radioId;
	}
}

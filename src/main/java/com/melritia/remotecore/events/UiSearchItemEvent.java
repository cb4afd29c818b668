package com.melritia.remotecore.events;

/**
 * User clicked on Search action bar item
 * 
 */
public class UiSearchItemEvent {
	public String m_searchString;

	/**
	 * Same payload as SearchEvent; only the event type differs.
	 */
	public UiSearchItemEvent(String searchString) {
		m_searchString = searchString;
	}
}

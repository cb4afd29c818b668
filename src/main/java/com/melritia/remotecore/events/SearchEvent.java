/*
 * Carries one search string to the receiver that runs the search.
 */
package com.melritia.remotecore.events;

public class SearchEvent {
	public String m_searchString;

	public SearchEvent(String searchString) {
		m_searchString = searchString;
	}
}

package com.melritia.remotecore.actions;

/**
 * Remembers the last search string.
 */
public class SetLastSearchAction {
	public String m_searchString;
	public SetLastSearchAction(String searchString) {
		m_searchString = searchString;
	}
}

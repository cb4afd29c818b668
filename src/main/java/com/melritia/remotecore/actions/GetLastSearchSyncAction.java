/*
 * Holds one search string, left null by the empty constructor.
 */
package com.melritia.remotecore.actions;

public class GetLastSearchSyncAction {
	public String m_searchString;
	public GetLastSearchSyncAction() {

	}
}

/*
 * Holds a MenuArrayAdapter in a public field, set by the constructor, so the adapter can be passed
 * along as one object.
 */
package com.melritia.remoteui.actions;

import com.melritia.remoteui.arrayadapters.MenuArrayAdapter;

public class UiInitMenuDrawerSyncAction {
	public MenuArrayAdapter m_menuArrayAdapter;
	
	public UiInitMenuDrawerSyncAction(MenuArrayAdapter menuArrayAdapter) {
		m_menuArrayAdapter=menuArrayAdapter;
	}
	
}

/*
 * Wraps a menu array adapter in a public field for whoever receives this event object.
 */
package com.melritia.remoteui.events;

import com.melritia.remoteui.arrayadapters.MenuArrayAdapter;

public class MenuUpdateRequiredEvent {
    public MenuArrayAdapter m_menuArrayAdapter;

    public MenuUpdateRequiredEvent(MenuArrayAdapter menuArrayAdapter) {
        m_menuArrayAdapter = menuArrayAdapter;
    }
}

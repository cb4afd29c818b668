/*
 * Bundles an activity with an integer action id as public fields, set once by the constructor.
 */
package com.melritia.remoteui.events;

import android.app.Activity;

public class UiMenuDrawerItemSelectedSyncEvent {
    public Activity m_activity;
    public int m_actionId;

    public UiMenuDrawerItemSelectedSyncEvent(Activity activity, int actionId) {
        m_activity = activity;
        m_actionId = actionId;
    }
}

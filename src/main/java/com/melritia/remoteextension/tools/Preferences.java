/*
 * Wraps the app's default SharedPreferences and runs reloadPreferences under a lock at
 * construction and after every key change. The listener is created first so it can capture the
 * Context that reloadPreferences receives.
 */
package com.melritia.remoteextension.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Preferences {
    private SharedPreferences m_sharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener m_sharedPreferencesChangeListener;
    private Lock m_preferencesLock = new ReentrantLock();
    
    public Preferences(final Context context)
    {
    	// The listener is kept in a field because SharedPreferences holds registered listeners
    	// only weakly; a local reference could be collected and stop the reloads.
    	m_sharedPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    	{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
			{
		    	reloadPreferences(context);				
			}
    	};
    	
    	m_sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
    	m_sharedPreferences.registerOnSharedPreferenceChangeListener(m_sharedPreferencesChangeListener);
    	// The first load runs after registration, so a change made during construction still
    	// triggers a reload.
    	reloadPreferences(context);
    }
        
	private void reloadPreferences(Context context) 
	{
		m_preferencesLock.lock();
		
		m_preferencesLock.unlock();
	}
}

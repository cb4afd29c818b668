/*
 * Starts the remote core service when it isn't running and tells the owning activity once, and
 * only once, that the application is ready. On resume it either calls back at once or registers a
 * broadcast receiver for the application-ready action, checking readiness again right after
 * registering so a signal sent in between is not missed. It also wraps the activity's event bus
 * registration, swallowing any exception, and removes the receiver on pause and on destroy.
 */
package com.melritia.remotecore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RemoteCoreActivityBindHelper {
	
	private RemoteCoreActivity m_activity;
	private BroadcastReceiver m_receiver;
	/**
	 * Latch for callReadyMethod; once set it is never reset, so the ready callback fires at most
	 * once per helper.
	 */
	private Boolean m_bound = false;
	
	// CONSTRUCTOR
	public RemoteCoreActivityBindHelper(RemoteCoreActivity activity) {
		m_activity = activity;
		m_receiver = null;
		if (RemoteCoreService.getInstance() == null) doStartService();
	}
	
	private void callReadyMethod() {		
		synchronized (m_bound) {
			// Later calls, whether from the broadcast, the re-check or another resume, return here
			// without calling back.
			if (m_bound == true) return;
			m_bound = true;
			m_activity.onRemoteCoreReady();
		}
	}
	
	public void onResume() {		
		if (RemoteCoreService.getInstance() == null || RemoteCoreService.getInstance().isApplicationReady() == false) {
			
			// At most one receiver is registered at a time; onPause clears this field so the next
			// resume can register again.
			if (m_receiver == null) {
		
				// WE NEED TO BE NOTIFIED ABOUT APP READYNESS
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(m_activity.getString(R.string.application_ready));		
				m_receiver = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						
						callReadyMethod();
					}
				};
				
				// START LISTENING
				m_activity.registerReceiver(m_receiver, intentFilter);
				
				// IF APPLICATION HAS BEEN READY WHILE STARTING LISTENING, CALL READY METHOD
				if (RemoteCoreService.getInstance() != null && RemoteCoreService.getInstance().isApplicationReady())
					callReadyMethod();
			}
		} else {
			// The service is already ready, so the callback runs without any receiver.
			callReadyMethod();
		}
	}

	public void onPause() {
		if (m_receiver != null) {			
			m_activity.unregisterReceiver(m_receiver);
			// Clearing the field lets the next onResume register a fresh receiver.
			m_receiver = null;
		}
	}
	
	// EVENT BUS
	public void registerEventBus() {
		try {
			// With no service this starts it instead of registering, so the activity stays off the
			// bus until a later call.
			if (RemoteCoreService.getInstance() == null)
				RemoteCoreActivityBindHelper.this.doStartService();
			else
				RemoteCoreService.getInstance().getEventBus().register(m_activity);
		} catch (Exception e) {}
	}
	
	public void unregisterEventBus() {
		try {
			// With no service the getInstance call yields null and the resulting exception is
			// absorbed by the empty catch.
			RemoteCoreService.getInstance().getEventBus().unregister(m_activity);
		} catch (Exception e) {}
	}
	
	// DESTROYED
	public void onDestroy() {		
		// onPause normally clears the receiver first; this covers the case where it did not, and
		// the catch absorbs a failing unregister.
		if (m_receiver != null)  {
			try {
				m_activity.unregisterReceiver(m_receiver);
			} catch (Exception e) {}
		}
	}
	
	// CALLBACKS	
	public interface RemoteCoreCallbacks {
		public void onRemoteCoreReady();
	}
	
	//DO START SERVICE
	private void doStartService() {
		
		// START IT
		Intent startIntent = new Intent(m_activity, RemoteCoreService.class);
		// Starts the service by its explicit class with no extras.
		m_activity.startService(startIntent);
	}
}

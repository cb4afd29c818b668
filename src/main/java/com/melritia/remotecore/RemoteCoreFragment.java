/*
 * Fragment counterpart of RemoteCoreActivity: through a RemoteCoreFragmentBindHelper it keeps the
 * fragment on the remote core event bus while resumed, and registers again from onRemoteCoreReady.
 * Unlike the activity, it does not report visibility or handle ads.
 */
package com.melritia.remotecore;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RemoteCoreFragment extends Fragment implements RemoteCoreActivityBindHelper.RemoteCoreCallbacks {
	protected RemoteCoreFragmentBindHelper m_remoteCoreFragmentBindHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND TO REMOTE CORE
		m_remoteCoreFragmentBindHelper = new RemoteCoreFragmentBindHelper(this);

	}
	
	@Override
	public void onRemoteCoreReady() {
		// BIND EVENTBUS
		m_remoteCoreFragmentBindHelper.registerEventBus();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		m_remoteCoreFragmentBindHelper.registerEventBus();
		// Same order as RemoteCoreActivity: bus registration first, then the helper's own resume
		// handling.
		m_remoteCoreFragmentBindHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaves the bus before the helper's pause handling, the reverse of onResume.
		m_remoteCoreFragmentBindHelper.unregisterEventBus();
		m_remoteCoreFragmentBindHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		m_remoteCoreFragmentBindHelper.onDestroy();
	}

}

/*
 * Base activity that ties the screen lifecycle to the remote core service. It creates a bind
 * helper, which starts the service if needed, registers on the service event bus while resumed,
 * and tells the service when the app becomes visible or invisible. When the helper reports the
 * core ready, it registers on the bus and tries to show an interstitial ad. Two bus subscriptions
 * let the service ask it to load or show interstitials, and activity results are forwarded to the
 * bus as events.
 */
package com.melritia.remotecore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.melritia.remotecore.actions.ResumeAppAction;
import com.melritia.remotecore.events.InterstitialAdReadyEvent;
import com.melritia.remotecore.events.LoadInterstitialEvent;
import com.melritia.remotecore.events.RemoteCoreActivityResultEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteCoreActivity extends AppCompatActivity implements RemoteCoreActivityBindHelper.RemoteCoreCallbacks {

	protected RemoteCoreActivityBindHelper m_remoteCoreActivityBindHelper;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// BIND TO REMOTE CORE
		m_remoteCoreActivityBindHelper = new RemoteCoreActivityBindHelper(this);
		// The interstitial load starts only when the service already exists; on a cold start the
		// helper's constructor starts the service and no load happens here.
		if (RemoteCoreService.getInstance() != null)
			RemoteCoreService.getInstance().getInterstitialMgr().loadInterstitial(this);
		MobileAds.initialize(this, getString(R.string.ad_app_id));
	}

	@Override
	public void onRemoteCoreReady() {
		// BIND EVENTBUS
		m_remoteCoreActivityBindHelper.registerEventBus();

		// Marks the app visible and tries to show an interstitial; onResume does the same, so both
		// paths can reach displayInterstitial.
		if (RemoteCoreService.getInstance() != null) {
			RemoteCoreService.getInstance().setApplicationVisible();
			RemoteCoreService.getInstance().getInterstitialMgr().displayInterstitial(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers first; the helper's onResume may then call onRemoteCoreReady at once, which
		// registers again, and the helper swallows any exception from that.
		m_remoteCoreActivityBindHelper.registerEventBus();
		m_remoteCoreActivityBindHelper.onResume();
		if (RemoteCoreService.getInstance() != null) {
			// A ResumeAppAction is posted on every resume while the service exists.
			RemoteCoreService.getInstance().getEventBus().post(new ResumeAppAction());
			RemoteCoreService.getInstance().setApplicationVisible();
			RemoteCoreService.getInstance().getInterstitialMgr().displayInterstitial(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaves the bus and drops the readiness receiver while paused; onResume sets up both
		// again.
		m_remoteCoreActivityBindHelper.unregisterEventBus();
		m_remoteCoreActivityBindHelper.onPause();
		if (RemoteCoreService.getInstance() != null)
			RemoteCoreService.getInstance().setApplicationInvisible();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_remoteCoreActivityBindHelper.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInterstitialAdReadyEvent(InterstitialAdReadyEvent event) {
		RemoteCoreService.getInstance().getInterstitialMgr().displayInterstitial(this);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadInterstitialEvent(LoadInterstitialEvent event) {
		RemoteCoreService.getInstance().getInterstitialMgr().loadInterstitial(this);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registers again because onActivityResult runs before onResume, while onPause's
		// unregistration still holds; the result is then posted as an event on the bus.
		m_remoteCoreActivityBindHelper.registerEventBus();
		if (RemoteCoreService.getInstance() != null)
			RemoteCoreService.getInstance().getEventBus().post(new RemoteCoreActivityResultEvent(requestCode, resultCode, data));
	}
}

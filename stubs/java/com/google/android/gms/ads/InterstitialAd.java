// Stand-in for Play services' interstitial ad: a plain ad with nothing in it. A load completes on
// the main thread and tells the listener; show uses up the loaded ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private String m_adUnitId;
	private AdListener m_adListener;
	private boolean m_loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		m_adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				m_loaded = true;
				if (m_adListener != null) {
					m_adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return m_loaded;
	}

	public void show() {
		if (m_loaded) {
			m_loaded = false;
		}
	}
}

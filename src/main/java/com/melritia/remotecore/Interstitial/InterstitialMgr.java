/*
 * Decides when a free-version user may see an interstitial ad, then loads and shows it through the
 * Google Mobile Ads InterstitialAd. When tags become ready, a LoadInterstitialEvent is scheduled
 * for later. The preferences event is handled once and restores the install time and today's
 * display count. loadInterstitial and displayInterstitial both go through interstitialAllowed,
 * which applies billing, tag, install-age, spacing, per-session and per-day rules. Each show bumps
 * the counters, saves the last display time and today's count, and sets m_resetInterstitial so the
 * next display call loads a fresh ad; InterstitialAdReadyEvent announces a loaded ad.
 */
package com.melritia.remotecore.Interstitial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.ApplicationInvisibleEvent;
import com.melritia.remotecore.events.InterstitialAdReadyEvent;
import com.melritia.remotecore.events.LoadInterstitialEvent;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;
import com.melritia.remotecore.events.TagsReadyEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InterstitialMgr
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// VARIABLES AND CONSTANTS

	private InterstitialAd m_interstitial;
	private RemoteCoreService m_service;
	/**
	 * Starts at construction time, so the between-display delay also counts from startup: with a
	 * 60 s delay no ad can show in the first minute of the process.
	 */
	private long m_lastDisplayTime;
	/**
	 * Shows in this process only and never saved; it picks which interval tag interstitialAllowed
	 * applies and caps the session.
	 */
	private int m_displayCount;
	/**
	 * Restored from preferences only when the saved last display falls on the current epoch day,
	 * otherwise it stays 0.
	 */
	private int m_todayDisplayCount;
	/**
	 * -1 means not read yet or not written yet; interstitialAllowed refuses every ad while it is
	 * -1.
	 */
	private long m_installTime;
	/**
	 * Makes onPreferencesUpdatedEvent run its body only for the first event.
	 */
	private boolean m_firstCall;
	/**
	 * Set after a show so the next display call loads a new ad instead of reusing the one already
	 * shown.
	 */
	private boolean m_resetInterstitial;

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR

	public InterstitialMgr(RemoteCoreService service)
	{
		m_service = service;
		m_lastDisplayTime = System.currentTimeMillis();
		m_displayCount = 0;
		m_todayDisplayCount = 0;
		m_installTime = -1;
		m_firstCall = true;
		m_service.getEventBus().register(this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT: onTagsReadyEvent

	@SuppressWarnings("unused")
	@Subscribe (threadMode = ThreadMode.POSTING)
	public void onTagsReadyEvent(TagsReadyEvent event)
	{
		// Waits the display delay plus one second, e.g. 30 s gives 31000 ms, by which time the
		// between-display delay counted from construction has passed.
		m_service.postAsyncEventDelayed(new LoadInterstitialEvent(), (m_service.getTagMgr().getInterstitialDisplayDelayInSeconds() + 1) * 1000);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT: onApplicationInvisibleEvent

	@SuppressWarnings("unused")
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onApplicationInvisibleEvent(ApplicationInvisibleEvent event)
	{
		// The next display call sees null and creates a new ad.
		m_interstitial = null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT: onPreferencesUpdatedEvent

	@SuppressWarnings("unused")
	@Subscribe (threadMode = ThreadMode.POSTING)
	public void onPreferencesUpdatedEvent(final PreferencesUpdatedEvent event)
	{
		if (!m_firstCall)
			return;

		m_firstCall = false;

		// Read install time and set it in preferences if not found
		m_installTime = event.m_sharedPreferences.getLong(m_service.getString(R.string.preferences_install_time), -1);
		// The write runs on a pool task, so m_installTime stays -1 and ads are refused until it
		// runs; after that the after-install delay counts from this first run.
		if (m_installTime == -1)
		{
			PoolMgr.addTask(new IAsynchronousCallback()
			{
				@Override
				public void callback()
				{
					// Write install time in preferences
					m_installTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = event.m_sharedPreferences.edit();
					editor.putLong(m_service.getString(R.string.preferences_install_time), m_installTime);
					editor.commit();
				}
			}, "Update install time");
		}

		// Read how many interstitials were shown today
		long lastEpochDay = event.m_sharedPreferences.getLong(m_service.getString(R.string.preferences_interstitial_last_display_time), 0) / 86400000;
		// 86400000 ms is one day, so both values are whole day numbers since the epoch, with days
		// split at UTC midnight.
		long todayEpochDay = System.currentTimeMillis() / 86400000;  // = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
		// A count saved on an earlier day is ignored, so a new day starts at 0.
		if (lastEpochDay == todayEpochDay)
			m_todayDisplayCount	= event.m_sharedPreferences.getInt(m_service.getString(R.string.preferences_interstitial_displayed_today), 0);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// LOAD INTERSTITIAL - METHOD

	private boolean interstitialAllowed(Activity activity)
	{
		// Only available for free version
		if (!BillingHelper.hasRetrievedStoreItems() || BillingHelper.isFullVersion())
			return false;

		// Check if tags are ready
		if (!m_service.getTagMgr().isReady())
			return false;

		// Check if interstitials are enabled
		if (!m_service.getTagMgr().getInterstitialEnabled())
			return false;

		// Install time must be initialized
		if (m_installTime == -1)
			return false;

		// Min delay after install
		if ((System.currentTimeMillis() - m_installTime) / 1000 < m_service.getTagMgr().getInterstitialDelayAfterInstallInSeconds())
			return false;

		// Min delay between interstitials
		if ((System.currentTimeMillis() - m_lastDisplayTime) / 1000 < m_service.getTagMgr().getInterstitialDisplayDelayInSeconds())
			return false;

		// Stop after X displays per session
		if (m_displayCount >= m_service.getTagMgr().getInterstitialDisplayPerSession())
			return false;

		// Gaps between displays
		if (m_displayCount == 1 && (System.currentTimeMillis() - m_lastDisplayTime) / 1000 < m_service.getTagMgr().getInterstitialIntervalFirstInSeconds()) return false;
		// m_displayCount is how many ads this session already showed, and each interval adds to
		// the delay check above, so the larger wins: delay 60 s and second interval 120 s means
		// 120 s before the third ad.
		if (m_displayCount == 2 && (System.currentTimeMillis() - m_lastDisplayTime) / 1000 < m_service.getTagMgr().getInterstitialIntervalSecondInSeconds()) return false;
		if (m_displayCount == 3 && (System.currentTimeMillis() - m_lastDisplayTime) / 1000 < m_service.getTagMgr().getInterstitialIntervalThirdInSeconds()) return false;
		// From the fourth show onward the same "next" interval applies to every further ad.
		if (m_displayCount > 3 && (System.currentTimeMillis() - m_lastDisplayTime) / 1000 < m_service.getTagMgr().getInterstitialIntervalNextInSeconds()) return false;

		// Stop after X displays per day; a new day starts the day count again
		if (m_lastDisplayTime / 86400000 != System.currentTimeMillis() / 86400000)
			m_todayDisplayCount = 0;
		// Example: per-day limit 3 with 3 shown today returns false; a day change resets the count
		// here even when no ad then shows.
		return m_todayDisplayCount < m_service.getTagMgr().getInterstitialDisplayPerDay();
	}

	public void loadInterstitial(Activity activity)
	{
		// A refused call also drops any held ad.
		if (!interstitialAllowed(activity))
		{
			m_interstitial = null;
			return;
		}

		// Cleared so displayInterstitial will show this new ad once it has loaded.
		m_resetInterstitial = false;
		m_interstitial = new InterstitialAd(activity);
		String interstitialAdId = m_service.getString(R.string.interstitial_ad_id);
		m_interstitial.setAdUnitId(interstitialAdId);
		m_interstitial.setAdListener(m_adListener);

		AdRequest adRequest = new AdRequest.Builder()
				.build();
		// A failing loadAd is printed and swallowed, and the ad stays held for a later display
		// call.
		try
		{
			m_interstitial.loadAd(adRequest);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Loading is asynchronous, so the ready event usually comes from m_adListener.onAdLoaded;
		// this covers an ad already loaded.
		if (m_interstitial.isLoaded())
			m_service.getEventBus().post(new InterstitialAdReadyEvent());
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// DISPLAY INTERSTITIAL - METHOD

	public void displayInterstitial(Activity activity)
	{
		if (!interstitialAllowed(activity))
		{
			m_interstitial = null;
			return;
		}

		// Three cases stop here: the held ad was already shown, none is held, or it is still
		// loading.
		if (m_resetInterstitial || m_interstitial == null || !m_interstitial.isLoaded())
		{
			// Reload only if shown already or never created; otherwise wait for the pending load
			if (m_resetInterstitial || m_interstitial == null)
				loadInterstitial(activity);
			return;
		}

		// Increase display counts per session and per day
		m_todayDisplayCount++;
		m_displayCount++;

		// Record last interstitial time
		m_lastDisplayTime = System.currentTimeMillis();

		// The time and today's count are saved with a synchronous commit before the show, so a
		// restart on the same day keeps the per-day cap.
		SharedPreferences.Editor sharedPrefsEdit = PreferenceManager.getDefaultSharedPreferences(m_service).edit();
		sharedPrefsEdit.putLong(m_service.getString(R.string.preferences_interstitial_last_display_time), m_lastDisplayTime);

		// Save count of interstitial displayed today
		sharedPrefsEdit.putInt(m_service.getString(R.string.preferences_interstitial_displayed_today), m_todayDisplayCount);
		sharedPrefsEdit.commit();

		m_interstitial.show();
		m_resetInterstitial = true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// INTERSTITIAL POST-PROCESSING METHODS

	private AdListener m_adListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			// Tells listeners an ad is ready so they can call displayInterstitial.
			m_service.getEventBus().post(new InterstitialAdReadyEvent());
		}
	};
}

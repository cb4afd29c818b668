/*
 * Loads a Google Tag Manager container when constructed, preferring a fresh network copy with the
 * bundled raw default as backup, then answers typed configuration questions from it. Loading is
 * asynchronous: the result callback, given a 2-second timeout, stores the holder only on a
 * successful status, sets the ready flag, posts a TagsReadyEvent on the service's event bus and
 * requests a refresh. Until that happens m_containerHolder is null and each getter returns its
 * hard-coded fallback. Numeric getters also replace stored values of zero or less with that same
 * fallback, so callers always receive a positive number.
 */
package com.melritia.remotecore.TagManager;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.TagsReadyEvent;

import java.util.concurrent.TimeUnit;

public class TagMgr {
	private RemoteCoreService m_service;
	/**
	 * Volatile so that the holder assigned inside the load callback is visible to getters running
	 * on other threads; null means no successful load yet.
	 */
	private volatile ContainerHolder m_containerHolder = null;
	/**
	 * Becomes true only after a successful load and is read through isReady().
	 */
	private Boolean m_isReady = false;

	public TagMgr(RemoteCoreService service) {
		m_service = service;

		// The container id comes from a string resource, and R.raw.gtm_default_container is the
		// bundled default container handed to the library.
		PendingResult<ContainerHolder> pending = TagManager.getInstance(m_service).loadContainerPreferFresh(m_service.getString(R.string.tag_manager_container_id), R.raw.gtm_default_container);
		pending.setResultCallback(new ResultCallback<ContainerHolder>() {

			@Override
			public void onResult(ContainerHolder containerHolder) {
				containerHolder.getContainer();
				// On a failed status the holder is not stored, so the getters keep their
				// fallbacks, isReady() stays false and no TagsReadyEvent is posted.
				if(!containerHolder.getStatus().isSuccess()) {
					return;
				}
				m_containerHolder = containerHolder;
				synchronized (m_isReady) {
					m_isReady = true;
				}
				// Posted after the flag is set, so a listener that calls isReady() on this event
				// sees true.
				m_service.getEventBus().post(new TagsReadyEvent());
				// Asks the library to fetch a newer container while the loaded one is already in
				// use.
				m_containerHolder.refresh();
			}
		}, 2, TimeUnit.SECONDS);
	}

	public void refreshContainer() {
		// The container is only available once loading has succeeded
		if(m_containerHolder != null) {
			m_containerHolder.refresh();
		}
	}

	public boolean isReady() {
		synchronized (m_isReady) {
			return m_isReady;
		}
	}

	public boolean getInterstitialEnabled() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				return c.getBoolean("interstitial_enabled");
			}
		}
		return false;
	}

	public int getInterstitialDisplayDelayInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				// The long is narrowed to int; for example 0 or -5 yields the 60-second fallback,
				// while 30 is returned as 30.
				int delay = (int)c.getLong("interstitial_display_delay_in_seconds");
				return (delay <= 0 ? 60 : delay);
			}
		}
		return 60;
	}


	public int getInterstitialDisplayPerDay() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_max_display_per_day");
				return value <= 0 ? 20 : value;
			}
		}
		return 20;
	}

	public boolean showNotificationControlsInFreeVersion() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				return c.getBoolean("show_notification_controls_in_free_version");
			}
		}
		return true;
	}

	public boolean showLockScreenControlsInFreeVersion() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				return c.getBoolean("show_lock_screen_controls_in_free_version");
			}
		}
		return true;
	}


	public int getInterstitialDisplayPerSession() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_max_display_per_session");
				return value <= 0 ? 2 : value;
			}
		}
		return 2;
	}

	public int getInterstitialIntervalFirstInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_interval_first_in_seconds");
				return value <= 0 ? 120 : value;
			}
		}
		return 120;
	}

	public int getInterstitialIntervalSecondInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_interval_second_in_seconds");
				return value <= 0 ? 120 : value;
			}
		}
		return 120;
	}

	public int getInterstitialIntervalThirdInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_interval_third_in_seconds");
				return value <= 0 ? 120 : value;
			}
		}
		return 120;
	}

	public int getInterstitialIntervalNextInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_interval_next_in_seconds");
				return value <= 0 ? 120 : value;
			}
		}
		return 120;
	}

	public int getInterstitialDelayAfterInstallInSeconds() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				int value = (int)c.getLong("interstitial_delay_after_install_in_seconds");
				// The fallback is 24 * 60 * 60 = 86400 seconds, one day.
				return value <= 0 ? 24 * 60 * 60 : value;
			}
		}
		return 24 * 60 * 60;
	}

	public String getPromoCode() {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if(c != null) {
				String s = c.getString("promo_code");
				// A null string is turned into an empty one so callers never receive null.
				if(s == null) {
					return "";
				}
				return s;
			}
		}
		return "";
	}

	public boolean isFullUser(String userName) {
		if(m_containerHolder != null) {
			Container c = m_containerHolder.getContainer();
			if (c != null) {
				userName = userName.toLowerCase();
				userName = userName.replace("@", "_");
				userName = userName.replace(".", "_");
				userName = "user_" + userName;
				return c.getBoolean(userName);
			}
		}
		return false;
	}



}

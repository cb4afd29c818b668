/*
 * Keeps a single media notification in step with the player by reacting to event-bus events:
 * player state changes, preference changes, exit and resume actions, and retrieved pictures. Each
 * update asks the sync action bus for the current track and player state. It compares them with
 * the last shown values, held in a NotificationStatus that is saved after every change. It then
 * builds either a MediaStyle notification with cover art (Lollipop and later) or a plain one with
 * action buttons. Taps on those buttons come back as NotificationAction and become player
 * commands. A ReentrantLock serialises most notification work across the asynchronous handlers.
 */
package com.melritia.remotecore.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.os.Build;

import com.melritia.lib.SyncActionBus;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.NotificationAction;
import com.melritia.remotecore.actions.RefreshCurrentCoverAction;
import com.melritia.remotecore.actions.ResumeAppAction;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;
import com.melritia.remotecore.tools.Blur;
import com.melritia.Hermes.tools.ObjectFile;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;

import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsMgr {
	private NotificationManager m_notificationManager;
	/**
	 * Taken by updateNotification, by the exit handler and by the delayed cover callback, so that
	 * notification building and status writes from different async handlers do not interleave.
	 */
	private ReentrantLock m_notificationLock;
	/**
	 * Snapshot of what the notification currently shows. updateNotification compares against it to
	 * skip redundant rebuilds.
	 */
	private NotificationStatus m_notificationStatus;
	private RemoteCoreService m_service;
	/**
	 * Time in milliseconds when a Lollipop notification was last posted without a cover. It starts
	 * at 0, so the 500 ms window in generateNotificationLollipop cannot match until a coverless
	 * notification has been posted.
	 */
	private long m_notificationWithoutCoverGenerationTime; 
	/**
	 * True once a cover has been applied for the current track and state. Later covers are ignored
	 * until a change with no cover clears it.
	 */
	private boolean m_gotNotificationCover = false;

	public NotificationsMgr(RemoteCoreService service) {
		m_service = service;

		// Assigned before loadNotificationStatus runs, because a first run with no saved status
		// calls resetNotifications, and that calls cancelAll on this manager.
		m_notificationManager = (NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE);
		m_notificationLock = new ReentrantLock();
		m_notificationWithoutCoverGenerationTime = 0;

		// The status must be loaded before registering, so that no subscriber method can run while
		// m_notificationStatus is still null.
		loadNotificationStatus();
		m_service.getEventBus().register(this);
	}

	/**
	 * Forgets the last shown track, artist, state and type, so the next enabled update sees a
	 * change and rebuilds. It also removes every notification this manager posted and saves the
	 * cleared status. It takes no lock itself.
	 */
	private void resetNotifications() {
		m_notificationStatus.m_notificationTrack = null;
		m_notificationStatus.m_notificationArtist = null;
		m_notificationStatus.m_notificationPlayerState = PlayerState.PlayerStateNotConnected;
		m_notificationStatus.m_notificationPlayerType = PlayerType.PlayerTypeNormal;
		m_notificationManager.cancelAll();
		ObjectFile.saveObject(m_service, m_notificationStatus);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onPreferencesUpdatedEvent(final PreferencesUpdatedEvent event) {
		// A missing preference counts as allowed.
		m_notificationStatus.m_allowNotifications = event.m_sharedPreferences.getBoolean(m_service.getString(R.string.preferences_allow_notifications), true);
		if (m_notificationStatus.m_allowNotifications == false) {
			resetNotifications();
		}
		else {
			updateNotification(null);
		}
	}

	/**
	 * Restores the status saved by earlier runs. If nothing was saved, it starts with
	 * notifications allowed and not stopped, and writes that default through resetNotifications.
	 */
	private void loadNotificationStatus() {
		m_notificationStatus = (NotificationStatus)ObjectFile.loadObject(m_service, NotificationStatus.class);
		if (m_notificationStatus == null) {
			m_notificationStatus = new NotificationStatus();
			m_notificationStatus.m_allowNotifications = true;
			m_notificationStatus.m_stopNotifications = false;
			resetNotifications();
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onExitAppSyncAction(ExitAppSyncAction action) {
		// The lock keeps exit from interleaving with an update in progress. Because the stop flag
		// is saved, later updates keep clearing the notification until a ResumeAppAction arrives.
		m_notificationLock.lock();
		m_notificationStatus.m_stopNotifications = true;
		resetNotifications();
		ObjectFile.saveObject(m_service, m_notificationStatus);
		m_notificationLock.unlock();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onResumeAppAction(ResumeAppAction action) {
		// The flag must be cleared before updateNotification, otherwise that call would just reset
		// the notification again.
		m_notificationStatus.m_stopNotifications = false;
		updateNotification(null);
		ObjectFile.saveObject(m_service, m_notificationStatus);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onPlayerStateChangedEvent(final PlayerStateChangedEvent event) {
		updateNotification(null);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onNotificationAction(NotificationAction action) {
		// In the free version, a tap only shows a message to the user and sends no player command.
		if (!BillingHelper.isFullVersion()) {
			m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
			return;
		}
		// The extras are checked in the order prev, play, next, dislike, and only the first one
		// set to true is acted on.
		if (action.m_intent.getBooleanExtra(m_service.getString(R.string.extra_widget_click_prev), false) == true) {
			ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePrev);
		} 
		else if (action.m_intent.getBooleanExtra(m_service.getString(R.string.extra_widget_click_play), false) == true) {
			// The play button toggles on the state queried right now: Playing sends Pause, Paused
			// sends Play and NotLaunched sends Launch. Any other state sends nothing.
			GetPlayerStateSyncAction getPlayerStateAction = new GetPlayerStateSyncAction();
			SyncActionBus.getDefault().call(getPlayerStateAction);
			if(getPlayerStateAction.m_playerState == PlayerState.PlayerStatePlaying) {
				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
			}
			else if(getPlayerStateAction.m_playerState == PlayerState.PlayerStatePaused) {
				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
			}
			else if(getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotLaunched) {
				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
			}
		}
		else if (action.m_intent.getBooleanExtra(m_service.getString(R.string.extra_widget_click_next), false) == true) {
			ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeNext);
		}
		else if (action.m_intent.getBooleanExtra(m_service.getString(R.string.extra_widget_click_dislike), false) == true) {
			ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeDislike);
		}
	}

	/**
	 * The lock is released in the finally block, on every return and on an exception.
	 */
	private void updateNotification(RecyclingBitmapDrawable cover) {
		// A null cover means a state or preference change. A non-null cover means a picture
		// arrived through onPictureRetrievedEvent for the current track.
		m_notificationLock.lock();
		try {
			// When notifications are disallowed or stopped, any existing notification is removed
			// rather than updated.
			if (m_notificationStatus.m_allowNotifications == false || m_notificationStatus.m_stopNotifications == true) {
				resetNotifications();
				return;
			}

			if (RemoteCoreService.getInstance() == null) {
				return;
			}

			// Both queries are synchronous, so the track and state are read fresh on each update.
			GetCurrentTrackSyncAction action = new GetCurrentTrackSyncAction();
			SyncActionBus.getDefault().call(action);

			GetPlayerStateSyncAction playerStateAction = new GetPlayerStateSyncAction();
			SyncActionBus.getDefault().call(playerStateAction);

			// The artist and album default to empty strings when no track item is available.
			String notificationArtist = "";
			if (action.m_trackItem != null) {
				notificationArtist = action.m_trackItem.getArtistName();
			}

			String notificationAlbum = "";
			if (action.m_trackItem != null && action.m_trackItem.m_album != null && action.m_trackItem.m_album.m_name != null) {
				notificationAlbum = action.m_trackItem.m_album.m_name;
			}

			// The match is case-insensitive on track name and artist, and exact on player state
			// and type. If everything matches, a call without a cover has nothing new and returns;
			// a call with a cover falls through to apply it.
			if (m_notificationStatus.m_notificationTrack != null && m_notificationStatus.m_notificationArtist != null && 
					action.m_trackItem != null && action.m_trackItem.m_name != null && action.m_trackItem.m_album != null && 
					action.m_trackItem.m_name.equalsIgnoreCase(m_notificationStatus.m_notificationTrack) == true && 
					notificationArtist.equalsIgnoreCase(m_notificationStatus.m_notificationArtist) == true && 
					playerStateAction.m_playerState == m_notificationStatus.m_notificationPlayerState && 
					playerStateAction.m_playerType == m_notificationStatus.m_notificationPlayerType) {
				if (cover == null) {
					return;
				}
			}
			else if (cover == null) {
				// Something changed and no cover is known yet. The cover flag is cleared so the
				// next matching cover can be applied, and on Lollipop and later a fresh cover is
				// requested.
				m_gotNotificationCover = false;
				// Request the cover for the Lollipop notification
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					RemoteCoreService.getInstance().postAsyncEvent(new RefreshCurrentCoverAction());
				}
			}

			// A cover is applied at most once per track and state. For example, if two pictures
			// for the same album arrive, only the first rebuilds the notification.
			if (cover != null) {
				if (m_gotNotificationCover == true) {
					return;
				}

				m_gotNotificationCover = true;
			}

			String notificationTrack = "";

			// During ads, the title, artist and album all show the ads string, whatever track item
			// was returned.
			if (playerStateAction.m_playerType == PlayerType.PlayerTypeAds) {
				notificationTrack = m_service.getString(R.string.ads);
				notificationArtist = m_service.getString(R.string.ads);
				notificationAlbum = m_service.getString(R.string.ads);
			}
			else {
				if (action.m_trackItem != null) {
					notificationTrack = action.m_trackItem.m_name;
				}
			}

			// Only the Lollipop path uses the album name and the cover; the older path shows only
			// the title and artist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				generateNotificationLollipop(notificationTrack, notificationArtist, notificationAlbum, cover, 
						playerStateAction.m_playerState, playerStateAction.m_playerType);
			}
			else {
				generateNotificationWithActions(notificationTrack, notificationArtist, 
						playerStateAction.m_playerState, playerStateAction.m_playerType);
			}
		}
		finally {
			m_notificationLock.unlock();
		}
	}

	/**
	 * Covers are only used on Lollipop and later, and a missing URL or drawable is ignored.
	 */
	private void updateNotificationIcon(final String pictureUrl, final RecyclingBitmapDrawable recyclingBitmapDrawable) {
		// Support only in 5.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || pictureUrl == null || recyclingBitmapDrawable == null) {
			return;
		}

		GetCurrentTrackSyncAction action = new GetCurrentTrackSyncAction();
		SyncActionBus.getDefault().call(action);

		// The picture is accepted only if its URL matches, case-insensitively, the current track's
		// picture URL or its album's picture URL. Pictures fetched for a track that is no longer
		// current are dropped.
		if ((action.m_trackItem != null && action.m_trackItem.m_pictureUrl != null && action.m_trackItem.m_pictureUrl.equalsIgnoreCase(pictureUrl)) ||
				(action.m_trackItem != null && action.m_trackItem.m_album != null && action.m_trackItem.m_album.m_pictureUrl != null && 
				pictureUrl.equalsIgnoreCase(action.m_trackItem.m_album.m_pictureUrl))) {
			updateNotification(recyclingBitmapDrawable);
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onPictureRetrievedEvent(final PictureRetrievedEvent event) {
		updateNotificationIcon(event.m_pictureUrl, event.m_recyclingBitmapDrawable);
	}

	/**
	 * Builds the notification for releases before Lollipop: text, a tap-to-open intent and up to
	 * three action buttons. It then records what it showed and posts under the fixed id 42.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void generateNotificationWithActions(String trackTitle, String trackArtist, PlayerState playerState, PlayerType playerType) {
		Notification.Builder builder = new Notification.Builder(m_service);
		// With an artist "A" and a track "B", the ticker reads "A - B". If both are empty, every
		// text field is blank.
		if (trackTitle != null && trackArtist != null && ((trackArtist.length() != 0) || (trackTitle.length() != 0))) {
			builder.setTicker(trackArtist + " - " + trackTitle);
			builder.setContentTitle(trackTitle);
			builder.setContentText(trackArtist);
		}
		else {
			builder.setTicker("");
			builder.setContentTitle("");
			builder.setContentText("");
		}

		Class<?> c;
		try {
			// The main activity class comes from a string resource. If it cannot be loaded, no
			// notification is posted and the saved status is left unchanged.
			c = Class.forName(m_service.getString(R.string.main_activity));
		} 
		catch (Exception e) {
			return;
		}

		Intent mainActivityintent = new Intent();
		mainActivityintent.setClass(m_service, c);
		mainActivityintent.setAction("android.intent.action.MAIN");
		mainActivityintent.addCategory("android.intent.category.LAUNCHER");
		// Request codes 0 to 4 are all different. The four service intents share one component and
		// action and differ only in their extras, and Android ignores extras when matching
		// PendingIntents, so the same code would make them share a single PendingIntent.
		PendingIntent pendingMainActivityIntent = PendingIntent.getActivity(m_service, 0,
				mainActivityintent, 0);
		builder.setSmallIcon(R.drawable.ic_notification)
        	   .setContentIntent(pendingMainActivityIntent);

		// Widget previous
		Intent widgetClickPrevIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickPrevIntent.putExtra(m_service.getString(R.string.extra_widget_click_prev), true);
		widgetClickPrevIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickPrevIntent = PendingIntent.getService(m_service, 1, widgetClickPrevIntent, 0);

		// Widget play/pause
		Intent widgetClickStartPlayerIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickStartPlayerIntent.putExtra(m_service.getString(R.string.extra_widget_click_play), true);
		widgetClickStartPlayerIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickStartPlayerIntent = PendingIntent.getService(m_service, 2, widgetClickStartPlayerIntent, 0);

		// Widget next
		Intent widgetClickNextIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickNextIntent.putExtra(m_service.getString(R.string.extra_widget_click_next), true);
		widgetClickNextIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickNextIntent = PendingIntent.getService(m_service, 3, widgetClickNextIntent, 0);

		// Widget dislike
		Intent widgetClickDislikeIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickDislikeIntent.putExtra(m_service.getString(R.string.extra_widget_click_dislike), true);
		widgetClickDislikeIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickDislikeIntent = PendingIntent.getService(m_service, 4, widgetClickDislikeIntent, 0);

		// Buttons are added only when there is some text to show, and only in the full version or
		// when the tag manager allows controls in the free version.
		if (trackTitle != null && trackArtist != null && ((trackArtist.length() != 0) || (trackTitle.length() != 0)) && 
				(BillingHelper.isFullVersion() || m_service.getTagMgr().showNotificationControlsInFreeVersion())) {
			// A normal player gets a previous button and a radio or smart radio gets a dislike
			// button. Any other type, such as ads, gets neither and shows only play/pause and
			// next.
			if (playerType == PlayerType.PlayerTypeNormal) {
				builder.addAction(R.drawable.ic_action_playback_prev_white, m_service.getString(R.string.previous), pendingWidgetClickPrevIntent);
			}
			else {
				if (playerType == PlayerType.PlayerTypeRadio || playerType == PlayerType.PlayerTypeSmartRadio) {
					builder.addAction(R.drawable.ic_action_dontlike_white, m_service.getString(R.string.dislike), pendingWidgetClickDislikeIntent);
				}
			}
			if (playerState == PlayerState.PlayerStatePlaying) {
				builder.addAction(R.drawable.ic_action_playback_pause_white, m_service.getString(R.string.pause), pendingWidgetClickStartPlayerIntent);
			}
			else {
				builder.addAction(R.drawable.ic_action_playback_play_white, m_service.getString(R.string.play), pendingWidgetClickStartPlayerIntent);
			}
			builder.addAction(R.drawable.ic_action_playback_next_white, m_service.getString(R.string.next), pendingWidgetClickNextIntent);
		}

		// What was shown is recorded before posting, so updateNotification can compare against it
		// next time.
		m_notificationStatus.m_notificationArtist = trackArtist;
		m_notificationStatus.m_notificationTrack = trackTitle;
		m_notificationStatus.m_notificationPlayerState = playerState;
		m_notificationStatus.m_notificationPlayerType = playerType;
		ObjectFile.saveObject(m_service, m_notificationStatus);

		Notification notification = null;

		// build() needs Jelly Bean or later; older releases use the deprecated getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		}
		else {
			notification = builder.getNotification();
		}
		// Both generators post under id 42, so each call replaces the previous notification
		// instead of adding another.
		m_notificationManager.notify(42, notification);
	}

	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	private void generateNotificationLollipop(final String track, final String artist, final String album, final RecyclingBitmapDrawable recyclingBitmapDrawable,
			final PlayerState playerState, final PlayerType playerType) {
		// A cover arriving shortly after a notification without cover for the same track is
		// delayed and only applied if that track is still the current one
		if (m_notificationStatus.m_notificationTrack != null && track != null && track.equalsIgnoreCase(m_notificationStatus.m_notificationTrack) == true &&
				playerState == m_notificationStatus.m_notificationPlayerState &&
				recyclingBitmapDrawable != null && (System.currentTimeMillis() - m_notificationWithoutCoverGenerationTime) < 500) {
			// The task runs 500 ms later outside updateNotification's lock, so it takes the lock
			// itself. It rebuilds only if the track name still matches the current track. For
			// example, a coverless notification at t=1000 and a cover at t=1200 give 200 < 500, so
			// the task runs near t=1700. There 1700 - 1000 = 700 is not under 500, so the cover is
			// applied at once, unless another coverless notification was posted in the meantime.
			PoolMgr.addTaskDelayed(new IAsynchronousCallback() {
				@Override
				public void callback() {
					GetCurrentTrackSyncAction action = new GetCurrentTrackSyncAction();
					SyncActionBus.getDefault().call(action);
					if (action.m_trackItem != null && action.m_trackItem.m_name != null && track.equalsIgnoreCase(action.m_trackItem.m_name) == true) {
						m_notificationLock.lock();
						generateNotificationLollipop(track, artist, album, recyclingBitmapDrawable, playerState, playerType);
						m_notificationLock.unlock();
					}
				}  	
			}, 500, "Delay notification to get the cover");
			// In this case the cover is applied only by the delayed task, never here.
			return;
		}

		Class<?> c;
		try {
			c = Class.forName(m_service.getString(R.string.main_activity));
		} 
		catch (Exception e) {
			return;
		}

		Intent mainActivityintent = new Intent();
		mainActivityintent.setClass(m_service, c);
		mainActivityintent.setAction("android.intent.action.MAIN");
		mainActivityintent.addCategory("android.intent.category.LAUNCHER");
		PendingIntent pendingMainActivityIntent = PendingIntent.getActivity(m_service, 0,
				mainActivityintent, 0);

		// Widget previous
		Intent widgetClickPrevIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickPrevIntent.putExtra(m_service.getString(R.string.extra_widget_click_prev), true);
		widgetClickPrevIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickPrevIntent = PendingIntent.getService(m_service, 1, widgetClickPrevIntent, 0);

		// Widget play/pause
		Intent widgetClickStartPlayerIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickStartPlayerIntent.putExtra(m_service.getString(R.string.extra_widget_click_play), true);
		widgetClickStartPlayerIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickStartPlayerIntent = PendingIntent.getService(m_service, 2, widgetClickStartPlayerIntent, 0);

		// Widget next
		Intent widgetClickNextIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickNextIntent.putExtra(m_service.getString(R.string.extra_widget_click_next), true);
		widgetClickNextIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickNextIntent = PendingIntent.getService(m_service, 3, widgetClickNextIntent, 0);

		// Widget dislike
		Intent widgetClickDislikeIntent = new Intent(m_service.getApplicationContext(), RemoteCoreService.class);
		widgetClickDislikeIntent.putExtra(m_service.getString(R.string.extra_widget_click_dislike), true);
		widgetClickDislikeIntent.setAction(m_service.getString(R.string.action_widget_play_pause));
		PendingIntent pendingWidgetClickDislikeIntent = PendingIntent.getService(m_service, 4, widgetClickDislikeIntent, 0);

		// The cover is used only if it has a bitmap with a known config; it is converted by
		// Blur.RGB565toARGB888. If the conversion throws or runs out of memory, the bitmap stays
		// null and the notification is posted without a large icon or album art.
		Bitmap bitmap = null;
		if (recyclingBitmapDrawable != null) {
			try {
				if (recyclingBitmapDrawable.getBitmap() != null &&
					recyclingBitmapDrawable.getBitmap().getConfig() != null) {
					bitmap = Blur.RGB565toARGB888(recyclingBitmapDrawable.getBitmap());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace(); 
			} 
		}

		Notification.Builder notificationBuilder = new Notification.Builder(m_service);
		if (bitmap != null) {
			notificationBuilder.setLargeIcon(bitmap);
		}	
		 // Show on lockscreen
		 notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
		 	 .setShowWhen(false)
        	 .setSmallIcon(R.drawable.ic_notification)
        	 .setContentText(artist)
        	 .setContentInfo(album)
        	 .setContentTitle(track)
	         .setContentIntent(pendingMainActivityIntent);

		// Set when a leading previous or dislike button is added. The compact view then shows
		// indices 0, 1 and 2 (leading button, play/pause, next); without it, only 0 and 1
		// (play/pause, next) exist.
		boolean showNextPrev = false;
      	if (track != null && artist != null && ((artist.length() != 0) || (track.length() != 0)) && 
      		(BillingHelper.isFullVersion() || m_service.getTagMgr().showNotificationControlsInFreeVersion())) {
      		if (playerType == PlayerType.PlayerTypeNormal) {
    	        notificationBuilder.addAction(R.drawable.ic_action_playback_prev_white, m_service.getString(R.string.previous), pendingWidgetClickPrevIntent);
    	        showNextPrev = true;
      		}
            else {
            	if (playerType == PlayerType.PlayerTypeRadio || playerType == PlayerType.PlayerTypeSmartRadio) {
            		notificationBuilder.addAction(R.drawable.ic_action_dontlike_white, m_service.getString(R.string.dislike), pendingWidgetClickDislikeIntent);
            		showNextPrev = true;
            	}
            }
	        if (playerState == PlayerState.PlayerStatePlaying) {
	        	notificationBuilder.addAction(R.drawable.ic_action_playback_pause_white, m_service.getString(R.string.pause), pendingWidgetClickStartPlayerIntent);  
	        }
	        else {
	        	notificationBuilder.addAction(R.drawable.ic_action_playback_play_white, m_service.getString(R.string.play), pendingWidgetClickStartPlayerIntent);   
	        }
	        notificationBuilder.addAction(R.drawable.ic_action_playback_next_white, m_service.getString(R.string.next), pendingWidgetClickNextIntent);
	        
	        // The MediaStyle, and with it the media session link, is set only when the buttons are
	        // shown. Otherwise the notification is a plain one with text and an optional icon.
	        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
	        mediaStyle.setMediaSession(m_service.getMediaSessionMgr().getMediaSession().getSessionToken());
	        // For ads, no compact-view actions are chosen.
	        if (playerType != PlayerType.PlayerTypeAds) {
	        	if (showNextPrev) {
	        		mediaStyle.setShowActionsInCompactView(0, 1, 2);
	        	}
	        	else {
	        		mediaStyle.setShowActionsInCompactView(0, 1);
	        	}
	        }
	        notificationBuilder.setStyle(mediaStyle);
      	}
	        
		// Recorded before posting, as in generateNotificationWithActions, for updateNotification's
		// comparison.
		m_notificationStatus.m_notificationArtist = artist;
		m_notificationStatus.m_notificationTrack = track;
		m_notificationStatus.m_notificationPlayerState = playerState;
		m_notificationStatus.m_notificationPlayerType = playerType;
		ObjectFile.saveObject(m_service, m_notificationStatus);

		Notification notification = notificationBuilder.build();

		// The media session receives the same title, artist and album as the notification, plus
		// the album art when a bitmap was made.
		MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
		if (bitmap != null) {
			mediaMetadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
		}
		mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
							.putString(MediaMetadata.METADATA_KEY_ALBUM, album)
							.putString(MediaMetadata.METADATA_KEY_TITLE, track);
		m_service.getMediaSessionMgr().getMediaSession().setMetadata(mediaMetadataBuilder.build());

		// Only notifications posted without a cover start the 500 ms window that delays a cover
		// arriving soon after.
		if (recyclingBitmapDrawable == null) {
			m_notificationWithoutCoverGenerationTime = System.currentTimeMillis();
		}

		try {
			// Failures to post, including running out of memory, are printed and swallowed. The
			// status has already been saved as shown at this point.
			m_notificationManager.notify(42, notification);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace(); 
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
	}
}

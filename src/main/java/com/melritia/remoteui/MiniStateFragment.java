/*
 * Shows the current track's name, artist and cover, with a half-transparent blurred copy of the
 * cover as background, plus a play/pause button and, on tablets only, prev, next, like and dislike
 * buttons that send player actions. Every view update goes through refreshPlayerState, which reads
 * the current track and player state synchronously over SyncActionBus. Resume, the
 * remote-core-ready callback, configuration changes and connection or state events all call it.
 * Covers arrive as PictureRetrievedEvent: the blur runs on a pool worker, then the UI thread shows
 * the cover only if its URL still matches the current track and records it in m_currentPictureUrl,
 * which refreshPlayerState compares to decide when to fall back to the placeholder disc.
 */
package com.melritia.remoteui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreFragment;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.RefreshCurrentCoverAction;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.tools.Blur;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.tools.RecyclingImageView;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;
import com.melritia.remoteui.tools.CroutonStyles;
import com.melritia.remoteui.tools.DisplayUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the mini player fragment
 */
public class MiniStateFragment extends RemoteCoreFragment {
	private View m_view;
	private ImageButton m_playButton;
	private ImageButton m_prevButton;
	private ImageButton m_nextButton;
	private ImageButton m_dislikeButton;
	private ImageButton m_likeButton;
	private TextView m_trackNameTextView;
	private TextView m_artistNameTextView;
	private RecyclingImageView m_albumCoverImageView;
	private RecyclingImageView m_backgroundImageView;

	/**
	 * URL of the cover now shown, written only when a retrieved cover is displayed; while it is
	 * null the URL-mismatch test in refreshPlayerState cannot force the placeholder.
	 */
	private String m_currentPictureUrl;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the container attaches
		// it.
		m_view = inflater.inflate(R.layout.mini_state_fragment, container, false);

		m_playButton = (ImageButton) m_view.findViewById(R.id.actionPlayPause);
		m_prevButton = (ImageButton) m_view.findViewById(R.id.actionPrev);
		m_nextButton = (ImageButton) m_view.findViewById(R.id.actionNext);
		m_dislikeButton = (ImageButton) m_view.findViewById(R.id.actionDislike);
		m_likeButton = (ImageButton) m_view.findViewById(R.id.actionLike);
		m_trackNameTextView = (TextView) m_view.findViewById(R.id.stateCurrentTrackName);
		m_artistNameTextView = (TextView) m_view.findViewById(R.id.stateCurrentArtist);
		m_albumCoverImageView = (RecyclingImageView) m_view.findViewById(R.id.stateCover);
		m_backgroundImageView = (RecyclingImageView) m_view.findViewById(R.id.stateBackgroundImageView);

		// A tap on the root view, outside the buttons, passes the action_playing_now id to the
		// host activity's menu handler; the cast assumes the host is a RemoteUiBaseActivity.
		m_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteUiBaseActivity activity = (RemoteUiBaseActivity) MiniStateFragment.this.getActivity();
				if (activity == null) {
					return;
				}
				activity.handleMenuItemClick(getResources().getInteger(R.integer.action_playing_now));
			}
		});

		// hide the extra buttons on phone
		if (!DisplayUtils.isTablet(getActivity())) {
			// refreshPlayerState hides these four again after applying the server's enable flags,
			// since those flags alone would make them visible on a phone.
			m_prevButton.setVisibility(View.GONE);
			m_nextButton.setVisibility(View.GONE);

			m_dislikeButton.setVisibility(View.GONE);
			m_likeButton.setVisibility(View.GONE);
		}

		// add like
		m_likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not connected or not launched shows an alert crouton and sends nothing; any
				// other state sends Like.
				final PlayerState playerState = ItemsHelper.getPlayerState();

				if (getActivity() == null) {
					return;
				}

				// if not connected
				if (playerState == PlayerState.PlayerStateNotConnected) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
					return;
				}

				if (playerState == PlayerState.PlayerStateNotLaunched) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_player), CroutonStyles.ALERT);
					return;
				}

				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLike);
			}
		});

		// add dislike
		m_dislikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guards as the like button; only a state past both sends Dislike.
				final PlayerState playerState = ItemsHelper.getPlayerState();

				if (getActivity() == null) {
					return;
				}

				// if not connected
				if (playerState == PlayerState.PlayerStateNotConnected) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
					return;
				}

				if (playerState == PlayerState.PlayerStateNotLaunched) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_player), CroutonStyles.ALERT);
					return;
				}

				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeDislike);
			}
		});

		// add prev
		m_prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guards as the like button; only a state past both sends Prev.
				final PlayerState playerState = ItemsHelper.getPlayerState();

				if (getActivity() == null) {
					return;
				}

				// if not connected
				if (playerState == PlayerState.PlayerStateNotConnected) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
					return;
				}

				if (playerState == PlayerState.PlayerStateNotLaunched) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_player), CroutonStyles.ALERT);
					return;
				}

				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePrev);
			}
		});

		// add next
		m_nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guards as the like button; only a state past both sends Next.
				final PlayerState playerState = ItemsHelper.getPlayerState();

				if (getActivity() == null) {
					return;
				}

				// if not connected
				if (playerState == PlayerState.PlayerStateNotConnected) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
					return;
				}

				if (playerState == PlayerState.PlayerStateNotLaunched) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.need_player), CroutonStyles.ALERT);
					return;
				}

				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeNext);
			}
		});

		// add button click for play and pause
		m_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RemoteCoreService.getInstance() == null) {
					return;
				}

				if (getActivity() == null) {
					return;
				}

				final PlayerState playerState = ItemsHelper.getPlayerState();

				// if not connected
				if (playerState == PlayerState.PlayerStateNotConnected) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					if (activity != null) {
						activity.connectToServer();
					}
				}

				// if not launched
				if (playerState == PlayerState.PlayerStateNotLaunched) {
					RemoteUiBaseActivity activity = (RemoteUiBaseActivity) getActivity();
					activity.showCrouton(getString(R.string.launching_player), CroutonStyles.INFO);
					ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
				} else if (playerState == PlayerState.PlayerStatePaused) {
					ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
				} else if (playerState == PlayerState.PlayerStatePlaying) {
					ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
				}
			}
		});

		// add button click for close the player
		m_playButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true, here and after the dialog, consumes the long press, so releasing the
				// button does not also run the play/pause click.
				if (RemoteCoreService.getInstance() == null) {
					return true;
				}

				if (getActivity() == null) {
					return true;
				}

				final PlayerState playerState = ItemsHelper.getPlayerState();
				// The close dialog is offered only when a player is running; in these two states
				// the long press is consumed with no feedback.
				if (playerState == PlayerState.PlayerStateNotConnected || playerState == PlayerState.PlayerStateNotLaunched) {
					return true;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.close_player);
				builder.setMessage(R.string.want_to_close_player);
				// Only Yes sends Close; No just dismisses the dialog.
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeClose);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();

				return true;
			}
		});

		return m_view;
	}

	@Override
	public void onRemoteCoreReady() {
		super.onRemoteCoreReady();

		// we need the activity to refresh the state on the UI thread
		if (getActivity() == null) {
			return;
		}

		// do execution on UIThread on ready event
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// true, so a cover request is posted if the current track has a picture URL.
				refreshPlayerState(true);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		if (RemoteCoreService.getInstance() == null) {
			return;
		}

		// Passing true re-requests the cover that onPause replaced with the placeholder.
		refreshPlayerState(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (RemoteCoreService.getInstance() == null) {
			return;
		}

		try {
			// An OutOfMemoryError while loading the placeholder is swallowed so the pause still
			// completes and the background is still reset.
			m_albumCoverImageView.setImageResource(R.drawable.disc);
		} catch (OutOfMemoryError ignored) {

		}

		resetBackground();
	}

	/**
	 * When the client connects, refresh the state
	 * @param event event object
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onClientConnectedEvent(ClientConnectedEvent event) {
		// MAIN thread mode delivers this on the UI thread, which refreshPlayerState needs because
		// it changes views.
		if (RemoteCoreService.getInstance() == null) {
			return;
		}

		refreshPlayerState(true);
	}

	/**
	 * When user change state on client
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
		// Unlike the other callers this does not check the service, but refreshPlayerState does
		// that check itself.
		refreshPlayerState(true);
	}

	private void setBackground(RecyclingBitmapDrawable recyclingBitmapDrawable) {
		// A null, missing or recycled bitmap clears the background instead of showing it.
		if (recyclingBitmapDrawable == null || recyclingBitmapDrawable.getBitmap() == null || recyclingBitmapDrawable.getBitmap().isRecycled()) {
			resetBackground();
			return;
		}

		m_backgroundImageView.setImageDrawable(recyclingBitmapDrawable);
		m_backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// setImageAlpha exists from API 16; older versions use setAlpha(int). 128 out of 255 is
		// about half opacity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			m_backgroundImageView.setImageAlpha(128);
		} else {
			m_backgroundImageView.setAlpha(128);
		}
	}

	private void resetBackground() {
		m_backgroundImageView.setImageDrawable(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// 255 is fully opaque, undoing the 128 set by setBackground.
			m_backgroundImageView.setImageAlpha(255);
		} else {
			m_backgroundImageView.setAlpha(255);
		}
	}

	private RecyclingBitmapDrawable blurCover(RecyclingBitmapDrawable recyclingBitmapDrawable) {
		// Returns null for a null or invalid bitmap, which setBackground turns into a background
		// reset.
		if (recyclingBitmapDrawable == null || !recyclingBitmapDrawable.hasValidBitmap()) {
			return null;
		}

		// Runs on a pool worker thread, with the service instance as the context.
		return Blur.blurImage(RemoteCoreService.getInstance(), recyclingBitmapDrawable.getBitmap());
	}

	/**
	 * When we retrieved a track extended meta data so let's load the cover from there
	 * @param event event object
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPictureRetrievedEvent(final PictureRetrievedEvent event) {
		// execute in worker thread
		PoolMgr.addPriorityTask(new IAsynchronousCallback() {
			@Override
			public void callback() {
				// Runs on the worker thread; it stops before the blur if the fragment has no
				// activity, is detached or the bitmap is unusable.
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}

				if (isDetached()) {
					return;
				}

				if (event.m_recyclingBitmapDrawable == null || !event.m_recyclingBitmapDrawable.hasValidBitmap()) {
					return;
				}

				// The blur is computed here, off the UI thread; only the view changes are posted
				// back.
				final RecyclingBitmapDrawable blurredCover = blurCover(event.m_recyclingBitmapDrawable);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the fragment may have detached, or the bitmap been
						// recycled, while the blur ran.
						if (isDetached()) {
							return;
						}

						if (event.m_recyclingBitmapDrawable == null || !event.m_recyclingBitmapDrawable.hasValidBitmap()) {
							return;
						}

						if (RemoteCoreService.getInstance() == null) {
							return;
						}

						// Re-reads the current track so a cover that arrives late for an earlier
						// track is dropped; URLs are compared ignoring case.
						GetCurrentTrackSyncAction getCurrentTrackSyncAction = new GetCurrentTrackSyncAction();
						SyncActionBus.getDefault().call(getCurrentTrackSyncAction);

						if (getCurrentTrackSyncAction.m_trackItem == null ||
								getCurrentTrackSyncAction.m_trackItem.m_pictureUrl == null ||
								!event.m_pictureUrl.equalsIgnoreCase(getCurrentTrackSyncAction.m_trackItem.m_pictureUrl)) {
							return;
						}

						m_albumCoverImageView.setImageDrawable(event.m_recyclingBitmapDrawable);
						// Recording the URL lets later refreshes with the same track keep this
						// cover instead of the placeholder.
						m_currentPictureUrl = event.m_pictureUrl;

						setBackground(blurredCover);

						// when we display the cover we refresh the state
						refreshPlayerState(false);
					}
				});
			}
		}, "Cover event on state fragment");

		// also refresh to display meta
		refreshPlayerState(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skips the refresh until the service exists.
		if (RemoteCoreService.getInstance() == null) {
			return;
		}

		// refresh as we swap tablet to phone and vice versa
		refreshPlayerState(true);
	}

	/**
	 * Refresh player state
	 */
	private void refreshPlayerState(boolean postCoverRefresh) {
		// Does nothing until the service exists. It changes views directly, and every caller here
		// runs on the UI thread.
		if (RemoteCoreService.getInstance() == null) {
			return;
		}

		// Both queries are synchronous: the action objects' fields hold the results once call
		// returns.
		GetCurrentTrackSyncAction getCurrentTrackSyncAction = new GetCurrentTrackSyncAction();
		SyncActionBus.getDefault().call(getCurrentTrackSyncAction);

		GetPlayerStateSyncAction getPlayerStateSyncAction = new GetPlayerStateSyncAction();
		SyncActionBus.getDefault().call(getPlayerStateSyncAction);

		// Cleared first, so a null track or name leaves the fields empty rather than showing the
		// previous track.
		m_trackNameTextView.setText("");
		m_artistNameTextView.setText("");

		// For the ads player type both fields show the ads string in place of track data.
		if (getPlayerStateSyncAction.m_playerType == PlayerType.PlayerTypeAds) {
			m_trackNameTextView.setText(getString(R.string.ads));
			m_artistNameTextView.setText(getString(R.string.ads));
		} else {
			if (getCurrentTrackSyncAction.m_trackItem != null && getCurrentTrackSyncAction.m_trackItem.m_name != null) {
				m_trackNameTextView.setText(getCurrentTrackSyncAction.m_trackItem.m_name);
			}

			if (getCurrentTrackSyncAction.m_trackItem != null) {
				m_artistNameTextView.setText(getCurrentTrackSyncAction.m_trackItem.getArtistName());
			}
		}

		// Placeholder case: not connected, not launched, no track, no picture URL, or a shown
		// cover whose URL differs from the track's. Example: shown "a.jpg", track now "b.jpg", so
		// the disc appears and the background clears; with nothing shown yet (null) and track
		// "b.jpg", the else branch keeps the current image.
		if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotConnected ||
				getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotLaunched ||
				getCurrentTrackSyncAction.m_trackItem == null || getCurrentTrackSyncAction.m_trackItem.m_pictureUrl == null ||
				(m_currentPictureUrl != null && !m_currentPictureUrl.equalsIgnoreCase(getCurrentTrackSyncAction.m_trackItem.m_pictureUrl))) {
			try {
				m_albumCoverImageView.setImageResource(R.drawable.disc);
			} catch (OutOfMemoryError ignored) {

			}

			resetBackground();

			// A cover is requested only when the track has a URL and postCoverRefresh is true;
			// both branches use the same test, and they differ only in whether the placeholder was
			// set first.
			if (getCurrentTrackSyncAction.m_trackItem != null && getCurrentTrackSyncAction.m_trackItem.m_pictureUrl != null && postCoverRefresh) {
				RemoteCoreService.getInstance().getEventBus().post(new RefreshCurrentCoverAction());
			}
		} else {
			if (getCurrentTrackSyncAction.m_trackItem != null && getCurrentTrackSyncAction.m_trackItem.m_pictureUrl != null && postCoverRefresh) {
				RemoteCoreService.getInstance().getEventBus().post(new RefreshCurrentCoverAction());
			}
		}

		// States other than these four leave the previous icon.
		if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotConnected) {
			m_playButton.setImageResource(R.drawable.ic_action_cancel_black);
		} else if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotLaunched) {
			m_playButton.setImageResource(R.drawable.ic_action_io_black);
		} else if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStatePaused) {
			m_playButton.setImageResource(R.drawable.ic_action_playback_play_black);
		} else if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStatePlaying) {
			m_playButton.setImageResource(R.drawable.ic_action_playback_pause_black);
		}

		if (getPlayerStateSyncAction.m_playerType == PlayerType.PlayerTypeAds) {
			m_trackNameTextView.setText(R.string.ads);
			m_artistNameTextView.setText(R.string.ads);
		}

		// The server's enable flags decide which of the four extra buttons show.
		m_prevButton.setVisibility(getPlayerStateSyncAction.m_prevEnabled ? View.VISIBLE : View.GONE);
		m_nextButton.setVisibility(getPlayerStateSyncAction.m_nextEnabled ? View.VISIBLE : View.GONE);
		m_likeButton.setVisibility(getPlayerStateSyncAction.m_likeEnabled ? View.VISIBLE : View.GONE);
		m_dislikeButton.setVisibility(getPlayerStateSyncAction.m_dislikeEnabled ? View.VISIBLE : View.GONE);

		// if we have no activity or it is not a tablet
		if (getActivity() == null || !DisplayUtils.isTablet(getActivity())) {
			// Applied last so it overrides the server flags above.
			m_prevButton.setVisibility(View.GONE);
			m_nextButton.setVisibility(View.GONE);

			m_dislikeButton.setVisibility(View.GONE);
			m_likeButton.setVisibility(View.GONE);
		}
	}
}

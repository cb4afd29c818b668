/*
 * Drives the main remote-control screen: it inflates the player layout, sends commands through
 * ConnectionHelper when buttons or the seek bar are used, and redraws itself from state read
 * synchronously through SyncActionBus actions. Nearly every path ends in refreshPlayerState, which
 * runs on resume, on configuration change, when the core is ready and on each connection or
 * player-state event, and which finishes with refreshTrackPos. Cover art arrives as a
 * PictureRetrievedEvent, is blurred inside a PoolMgr task and is then applied on the UI thread
 * with a cross-fade. The blurred copy becomes the dimmed background. The fields
 * m_currentPictureUrl, m_lastSetTrackPosTime and m_askedUserToLaunchPlayer carry state between
 * these paths.
 */
package com.melritia.remoteui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreFragment;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetCurrentTrackPosSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.RefreshCurrentCoverAction;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.events.TrackDetailsReceivedEvent;
import com.melritia.remotecore.events.TrackPosChangedEvent;
import com.melritia.remotecore.events.UiClientConnectedEvent;
import com.melritia.remotecore.events.UiClientConnectionFailedEvent;
import com.melritia.remotecore.events.UiClientDisconnectedEvent;
import com.melritia.remotecore.tools.Blur;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.tools.RecyclingImageView;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;
import com.melritia.remotecore.types.RepeatType;
import com.melritia.remoteui.tools.CroutonStyles;
import com.melritia.remoteui.tools.ExpandTouchArea;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All view fields are assigned in onCreateView, and the refresh and event methods use them without
 * null checks, so those methods depend on onCreateView having run first.
 */
public class MainRemoteFragment extends RemoteCoreFragment {

    // ui
    private View m_view;
    private ImageButton m_repeatButton;
    private ImageButton m_shuffleButton;
    private ImageButton m_likeButton;
    private ImageButton m_dislikeButton;
    private ImageButton m_lyricsButton;
    private ImageButton m_prevButton;
    private ImageButton m_playButton;
    private ImageButton m_nextButton;
    private TextView m_trackPosTextView;
    private TextView m_trackDurationTextView;
    private ImageView m_overflowMenuImageView;
    private TextView m_trackNameTextView;
    private TextView m_artistNameTextView;
    private RecyclingImageView m_albumCoverImageView;
    private SeekBar m_trackPosSeekBar;
    /**
     * Non-null only while the volume dialog is open, so refreshPlayerState can push the reported
     * volume into it. Both ways of closing the dialog set it back to null.
     */
    private SeekBar m_volumeSeekBar;
    /**
     * Shows the blurred cover at half opacity behind the controls, or shows nothing at full
     * opacity after resetBackground.
     */
    private RecyclingImageView m_backgroundImageView;

    // view data
    private boolean m_askedUserToLaunchPlayer;

    // cache data
    private long m_lastSetTrackPosTime;
    /**
     * URL of the last cover actually applied. refreshPlayerState compares it, ignoring case, with
     * the current track's URL to detect a changed picture. It is set only when a retrieved picture
     * matches the current track.
     */
    private String m_currentPictureUrl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset for each fragment instance so the launch prompt in refreshPlayerState can appear
        // at most once per instance. The close-player dialog also sets it, so closing the player
        // does not bring the prompt back.
        m_askedUserToLaunchPlayer = false;

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the volume action would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        m_view = inflater.inflate(R.layout.main_fragment, container, false);

        m_repeatButton      = (ImageButton) m_view.findViewById(R.id.repeatButton);
        m_shuffleButton     = (ImageButton) m_view.findViewById(R.id.shuffleButton);
        m_prevButton        = (ImageButton) m_view.findViewById(R.id.prevButton);
        m_nextButton        = (ImageButton) m_view.findViewById(R.id.nextButton);
        m_playButton        = (ImageButton) m_view.findViewById(R.id.playButton);
        m_dislikeButton     = (ImageButton) m_view.findViewById(R.id.dislikeButton);
        m_likeButton        = (ImageButton) m_view.findViewById(R.id.likeButton);
        m_lyricsButton      = (ImageButton) m_view.findViewById(R.id.lyricsButton);

        m_overflowMenuImageView     = (ImageView)           m_view.findViewById(R.id.overflowMenuImageView);
        ExpandTouchArea.expandTouchArea(m_view, m_overflowMenuImageView, 70);

        m_overflowMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The popup needs a current track, so nothing is looked up while there is no core
                // service instance.
                if(RemoteCoreService.getInstance() == null)
                    return;

                GetCurrentTrackSyncAction action = new GetCurrentTrackSyncAction();
                SyncActionBus.getDefault().call(action);

                // The popup is offered only for a track that has an id; with no current track, or
                // one without an id, the tap does nothing.
                if(action.m_trackItem == null || action.m_trackItem.m_id == null)
                    return;

                if(getActivity() == null)
                    return;

                // The activity is cast to RemoteUiBaseActivity, so this fragment must be hosted by
                // that activity type; the popup is anchored to the tapped icon.
                ItemPopup.showItemPopup(
                    (RemoteUiBaseActivity)getActivity(),
                    v,
                    0,
                    action.m_trackItem,
                    null);
            }
        });

        m_trackPosSeekBar           = (SeekBar)             m_view.findViewById(R.id.trackPosSeekBar);
        m_trackPosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(RemoteCoreService.getInstance() == null)
                    return;

                // seeking is only allowed while playing, otherwise restore the current position
                if(ItemsHelper.getPlayerState() != PlayerState.PlayerStatePlaying) {

                    // Snaps the thumb back to the position the core reports, so a drag made while
                    // paused or disconnected leaves no false position on screen.
                    GetCurrentTrackPosSyncAction action = new GetCurrentTrackPosSyncAction();
                    SyncActionBus.getDefault().call(action);

                    seekBar.setProgress(action.m_trackPos);
                }
                else {
                    // Progress uses the unit of the track's m_duration, which refreshTrackPos sets
                    // as the bar's maximum and getTimeString formats as seconds.
                    ConnectionHelper.setTrackPos(seekBar.getProgress());
                    // Recorded so that refreshTrackPos ignores position updates for the next
                    // second, which keeps the thumb from jumping back to a stale position right
                    // after the seek.
                    m_lastSetTrackPosTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0,
                    int progress,
                    boolean fromUser) {

            }
        });

        m_trackNameTextView         = (TextView)            m_view.findViewById(R.id.trackNameTextView);
        m_artistNameTextView        = (TextView)            m_view.findViewById(R.id.artistNameTextView);

        m_trackPosTextView          = (TextView)            m_view.findViewById(R.id.trackPosTextView);
        m_trackDurationTextView     = (TextView)            m_view.findViewById(R.id.trackDurationTextView);
        m_albumCoverImageView       = (RecyclingImageView)  m_view.findViewById(R.id.albumCoverImageView);

        m_backgroundImageView       = (RecyclingImageView)  m_view.findViewById(R.id.stateBackgroundImageView);


        // repeat
        m_repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The state is read first, and then a missing activity ends the click, because the
                // crouton needs the hosting RemoteUiBaseActivity. The other feature buttons below
                // follow the same shape.
                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                // Not connected and not launched each get an alert crouton. Every other state,
                // including paused and playing, sends the repeat action.
                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeRepeat);
                }
            }
        });

        // shuffle
        m_shuffleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Sent only once the connection and player checks above have passed, exactly
                    // as in the repeat handler.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeShuffle);
                }
            }
        });

        // like
        m_likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Like is sent only while the player is connected and launched; the two other
                    // states only show an alert.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLike);
                }
            }
        });


        // dislike
        m_dislikeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Dislike follows the same guard; a missing activity ends the click before any
                    // state message is shown.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeDislike);
                }
            }
        });

        // lyrics
        m_lyricsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Lyrics are requested only for a connected, launched player; otherwise the
                    // matching alert crouton is shown.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLyrics);
                }
            }
        });


        // prev
        m_prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Previous-track action, gated by the same three-way state check as the other
                    // buttons.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePrev);
                }
            }
        });

        // next
        m_nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PlayerState playerState = ItemsHelper.getPlayerState();

                if(getActivity() == null)
                    return;

                if(playerState == PlayerState.PlayerStateNotConnected) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_connection),
                            CroutonStyles.ALERT);
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.need_player),
                            CroutonStyles.ALERT);
                }
                else  {
                    // Next-track action, gated by the same three-way state check; nothing is sent
                    // while disconnected or not launched.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeNext);
                }
            }
        });

        // player
        m_playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the other buttons, play acts in every known state, so it doubles as the
                // connect and launch button. refreshPlayerState picks its icon to match the state.
                if(RemoteCoreService.getInstance() == null)
                    return;

                if(getActivity() == null)
                    return;

                PlayerState playerState = ItemsHelper.getPlayerState();

                // Not connected starts a connection through the activity instead of showing an
                // alert as the other buttons do.
                if(playerState == PlayerState.PlayerStateNotConnected) {

                    // connect
                    RemoteUiBaseActivity activity = ((RemoteUiBaseActivity)getActivity());

                    if(activity != null)
                        activity.connectToServer();
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(
                            getString(R.string.launching_player),
                            CroutonStyles.INFO);
                    // The info crouton is shown before the launch action is sent.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
                }
                else if(playerState == PlayerState.PlayerStatePaused) {
                    // Paused switches to play and playing switches to pause. Any other state
                    // leaves the click without effect.
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
                }
                else if(playerState == PlayerState.PlayerStatePlaying)
                    ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
            }
        });

        // long click offers to close the player
        m_playButton.setOnLongClickListener(new View.OnLongClickListener() {

            // Returns true in every branch, which consumes the long press, so the ordinary click
            // listener does not also toggle playback.
            @Override
            public boolean onLongClick(View v) {

                if(RemoteCoreService.getInstance() == null)
                    return true;

                if(getActivity() == null)
                    return true;

                PlayerState playerState = ItemsHelper.getPlayerState();

                // Closing is offered only while a player is running. Without a connection or a
                // launched player the long press is swallowed silently.
                if(playerState == PlayerState.PlayerStateNotConnected) {
                    return true;
                }
                else if(playerState == PlayerState.PlayerStateNotLaunched) {
                    return true;
                }
                else {
                    // The dialog is built on the fragment's activity. Yes closes the player and No
                    // only dismisses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.close_player);
                    builder.setMessage(R.string.want_to_close_player);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Set before closing so that when the state turns to not launched,
                            // refreshPlayerState does not immediately ask to relaunch the player
                            // the user just closed.
                            m_askedUserToLaunchPlayer = true;

                            ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeClose);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

                return true;
            }
        });

        return m_view;
    }

    @Override
    public void onRemoteCoreReady() {
        super.onRemoteCoreReady();

        // The activity may already be gone by the time the core is ready, and runOnUiThread needs
        // one.
        if(getActivity() == null || getActivity().isFinishing())
            return;

        // View updates happen on the UI thread, so the refresh is posted there instead of running
        // on the calling thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // update view
                ConnectionHelper.getPlayerState();
                // Passing blur as true lets the refresh post RefreshCurrentCoverAction, so the
                // cover is requested again.
                refreshPlayerState(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        // Refreshing with blur as true after resume is what brings back the cover and background
        // that onPause cleared.
        ConnectionHelper.getPlayerState();
        refreshPlayerState(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        // The cover and background are dropped while paused, but m_currentPictureUrl is kept. On
        // resume, refreshPlayerState therefore sees an unchanged URL and requests the cover again
        // instead of showing the disc.
        m_albumCoverImageView.setImageDrawable(null);
        resetBackground();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // add action for volume
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                MenuItemImpl menuItem = (MenuItemImpl) menu.add(
                        Menu.NONE,
                        getResources().getInteger(R.integer.action_set_volume),
                        0,
                        getString(R.string.set_volume));
                menuItem.setIcon(R.drawable.ic_action_volume_black);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Newer platforms set the icon and the always-show flag directly on the returned
            // MenuItem.
            menu.add(
                    Menu.NONE,
                    getResources().getInteger(R.integer.action_set_volume),
                    0,
                    getString(R.string.set_volume))
                .setIcon(R.drawable.ic_action_volume_black)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id comes from the same integer resource used when the item was added. The selection
        // still falls through to super, whose result is returned.
        if(item.getItemId() == getResources().getInteger(R.integer.action_set_volume)) {
            setVolumeDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setVolumeDialog() {

        if(getActivity() == null)
            return;

        ((MainRemoteActivity)getActivity()).m_preventVolumeDialog = true;

        // The activity's m_preventVolumeDialog flag set just above stays true until the OK or
        // cancel path clears it. The cast assumes the host is a MainRemoteActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_volume);

        View alertView = getActivity().getLayoutInflater().inflate(R.layout.set_volume_dialog, null);
        // Kept in a field so refreshPlayerState can move the thumb while the dialog is open.
        m_volumeSeekBar = (SeekBar) alertView.findViewById(R.id.volumeSeekBar);

        GetPlayerStateSyncAction action = new GetPlayerStateSyncAction();
        SyncActionBus.getDefault().call(action);

        // Starts at the volume level last reported in the player state.
        m_volumeSeekBar.setProgress(action.m_volumeLevel);
        m_volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the finger lifts, so a drag produces one setVolume call
                // rather than one call per step.
                ConnectionHelper.setVolume(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0,
                    int progress,
                    boolean fromUser) {
            }
        });

        builder.setView(alertView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the field stops later refreshes from updating the bar of a dismissed
                // dialog.
                m_volumeSeekBar = null;

                // Wrapped in try because by now the activity may be null or of another type,
                // either of which would throw here; the failure is ignored.
                try {
                    ((MainRemoteActivity)getActivity()).m_preventVolumeDialog = false;
                }
                catch(Exception ex) {
                }
            }
        });
        // Cancelling the dialog takes this path instead of OK and undoes the same two pieces of
        // state.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    ((MainRemoteActivity)getActivity()).m_preventVolumeDialog = false;
                }
                catch(Exception ex) {
                }

                m_volumeSeekBar = null;
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if(getActivity() == null)
                    return false;

                // Key events go to the activity's handleKeyEvent while the dialog has focus, and
                // its result decides whether the dialog consumes the key. Without an activity,
                // false leaves the key to the dialog's default handling.
                return ((RemoteUiBaseActivity)getActivity()).handleKeyEvent(
                        event.getKeyCode(),
                        event.getAction());
            }
        });
        builder.show();
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so views can be touched directly.
     * Each connection event redraws the whole screen because the play icon and the button
     * visibility depend on connection state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiClientConnectedEvent(UiClientConnectedEvent event) {

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        refreshPlayerState(true);
    }

    /**
     * A disconnect redraws the screen with the cover logic, which switches to the disc for a
     * disconnected player.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiClientDisconnectedEvent(UiClientDisconnectedEvent event) {

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        refreshPlayerState(true);
    }

    /**
     * A failed connection also redraws, so the play button goes back to its not-connected icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiClientConnectionFailedEvent(UiClientConnectionFailedEvent event) {

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        refreshPlayerState(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
        // No service check here because refreshPlayerState performs it itself.
        refreshPlayerState(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDetailsReceivedEvent(TrackDetailsReceivedEvent event) {

        if(event.m_trackItem == null)
            return;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureRetrievedEvent(final PictureRetrievedEvent event) {

        // blur off the ui thread, then apply on the ui thread
        PoolMgr.addPriorityTask(
            new IAsynchronousCallback() {

                @Override
                public void callback() {

                    // The activity is captured here and later reused for runOnUiThread. A missing
                    // activity, a detached fragment or an invalid bitmap ends the task before any
                    // blurring is done.
                    MainRemoteActivity activity = (MainRemoteActivity)getActivity();

                    if(activity == null)
                        return;

                    if(isDetached())
                        return;

                    if(event.m_recyclingBitmapDrawable == null ||
                            !event.m_recyclingBitmapDrawable.hasValidBitmap())
                        return;

                    // The blurred copy is made before switching to the UI thread. For an invalid
                    // bitmap blurCover returns null, and setBackground then falls back to
                    // resetBackground.
                    final RecyclingBitmapDrawable drawable = blurCover(event.m_recyclingBitmapDrawable);

                    // new cover..
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Checked again because the fragment or the bitmap may have changed
                            // between the task and this UI-thread run.
                            if(isDetached())
                                return;

                            if(event.m_recyclingBitmapDrawable == null ||
                                    !event.m_recyclingBitmapDrawable.hasValidBitmap())
                                return;

                            // check
                            if(RemoteCoreService.getInstance() == null)
                                return;

                            // Pictures can arrive late. One whose URL differs, ignoring case, from
                            // the current track's URL is dropped, so a slow download for a
                            // previous track never replaces a newer cover.
                            GetCurrentTrackSyncAction action = new GetCurrentTrackSyncAction();
                            SyncActionBus.getDefault().call(action);

                            // only apply the picture of the current track
                            if(action.m_trackItem == null ||
                                    action.m_trackItem.m_pictureUrl == null ||
                                    !event.m_pictureUrl.equalsIgnoreCase(action.m_trackItem.m_pictureUrl))
                                return;

                            // Recording the URL here is what lets the delayed check in
                            // refreshPlayerState see that the new cover arrived and skip the reset
                            // to the disc image.
                            m_currentPictureUrl = event.m_pictureUrl;

                            setBackground(drawable);

                            try {
                                // Cross-fades over 1000 ms from whatever the view shows, or from
                                // transparent when it is empty, to the new cover. On any exception
                                // the cover is set directly without animation.
                                TransitionDrawable transitionDrawable = new TransitionDrawable(
                                    new Drawable[] {
                                        m_albumCoverImageView.getDrawable() != null ?
                                                m_albumCoverImageView.getDrawable() : new ColorDrawable(Color.TRANSPARENT),
                                                event.m_recyclingBitmapDrawable });
                                m_albumCoverImageView.setImageDrawable(transitionDrawable);
                                m_albumCoverImageView.setScaleType(ScaleType.FIT_CENTER);

                                transitionDrawable.startTransition(1000);
                                transitionDrawable.setCrossFadeEnabled(true);
                            }
                            catch(Exception ex) {
                                m_albumCoverImageView.setImageDrawable(
                                        event.m_recyclingBitmapDrawable);
                                m_albumCoverImageView.setScaleType(ScaleType.FIT_CENTER);
                            }

                            // Passing blur as false makes sure the cover just applied does not
                            // trigger another RefreshCurrentCoverAction from this refresh.
                            refreshPlayerState(false);
                        }
                    });
                }
            },
            "Cover event on state fragment");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackPosChangedEvent(TrackPosChangedEvent event) {
        // Position updates skip the full refresh and only redraw the seek bar and the time labels.
        refreshTrackPos();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        // A configuration change reads the player state again and redraws with blur as true, so
        // the cover is requested again.
        ConnectionHelper.getPlayerState();
        refreshPlayerState(true);
    }

    private void setBackground(RecyclingBitmapDrawable drawable) {
        // A null drawable, or one with a missing or recycled bitmap, clears the background instead
        // of drawing something unusable.
        if(drawable == null ||
                drawable.getBitmap() == null ||
                drawable.getBitmap().isRecycled()){
            resetBackground();
        }
        else {
            m_backgroundImageView.setImageDrawable(drawable);
            m_backgroundImageView.setScaleType(ScaleType.CENTER_CROP);

            // Alpha 128 out of 255 dims the background to about half. ImageView.setImageAlpha
            // exists from API 16; older versions use setAlpha(int).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                m_backgroundImageView.setImageAlpha(128);
            } else {
                m_backgroundImageView.setAlpha(128);
            }
        }
    }

    private void resetBackground() {

        // Alpha goes back to 255 so the view is not left half-transparent once it is cleared.
        m_backgroundImageView.setImageDrawable(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            m_backgroundImageView.setImageAlpha(255);
        } else {
            m_backgroundImageView.setAlpha(255);
        }
    }

    private RecyclingBitmapDrawable blurCover(RecyclingBitmapDrawable drawable) {

        // Returns null without calling Blur when the bitmap is not valid; otherwise the core
        // service instance is passed to Blur.blurImage as its first argument.
        if(drawable == null || !drawable.hasValidBitmap())
            return null;

        return Blur.blurImage(RemoteCoreService.getInstance(), drawable.getBitmap());
    }

    /**
     * Central redraw: reads the current track and the player state through synchronous actions and
     * applies them to every control. The blur flag only decides whether RefreshCurrentCoverAction
     * may be posted.
     */
    private void refreshPlayerState(boolean blur) {

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        if(isDetached())
            return;

        if(getActivity() == null || getActivity().isFinishing())
            return;

        GetCurrentTrackSyncAction getCurrentTrackAction = new GetCurrentTrackSyncAction();
        SyncActionBus.getDefault().call(getCurrentTrackAction);

        // The labels are cleared first, so with no track or no name they stay empty instead of
        // showing the previous track.
        m_trackNameTextView.setText("");
        m_artistNameTextView.setText("");

        if(getCurrentTrackAction.m_trackItem != null &&
                getCurrentTrackAction.m_trackItem.m_name != null) {
            m_trackNameTextView.setText(getCurrentTrackAction.m_trackItem.m_name);
        }

        if(getCurrentTrackAction.m_trackItem != null) {
            m_artistNameTextView.setText(getCurrentTrackAction.m_trackItem.getArtistName());
        }

        GetPlayerStateSyncAction getPlayerStateAction = new GetPlayerStateSyncAction();
        SyncActionBus.getDefault().call(getPlayerStateAction);

        // cover logic
        boolean shouldRefreshCover = false;

        // Despite its name, shouldRefreshCover true means the shown cover no longer fits. The
        // cases are: not connected, not launched, no track or picture URL, an ad, or a URL
        // different from the last one applied. Example: the view shows "a" and the track now has
        // "b", so the flag is true.
        if(getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotConnected ||
                getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotLaunched ||
                getCurrentTrackAction.m_trackItem == null ||
                getCurrentTrackAction.m_trackItem.m_pictureUrl == null ||
                (m_currentPictureUrl != null &&
                !m_currentPictureUrl.equalsIgnoreCase(getCurrentTrackAction.m_trackItem.m_pictureUrl)) ||
                getPlayerStateAction.m_playerType == PlayerType.PlayerTypeAds) {
            shouldRefreshCover = true;
        }


        // The cover still fits, so it is only requested again when blur allows. This includes the
        // case where nothing has been applied yet for this URL, because m_currentPictureUrl is
        // still null.
        if(!shouldRefreshCover) {

            // refresh cover ?
            if(getCurrentTrackAction.m_trackItem != null &&
                    getCurrentTrackAction.m_trackItem.m_pictureUrl != null &&
                    blur) {
                RemoteCoreService.getInstance().getEventBus().post(new RefreshCurrentCoverAction());
            }
        }
        else {

            // the picture changed: keep the old cover a moment in case the new one arrives
            if(getCurrentTrackAction.m_trackItem != null &&
                getCurrentTrackAction.m_trackItem.m_pictureUrl != null &&
                m_currentPictureUrl != null &&
                !m_currentPictureUrl.equalsIgnoreCase(getCurrentTrackAction.m_trackItem.m_pictureUrl)) {

                 // Only a changed URL gets a grace period. After 3000 ms the same conditions are
                 // read again, and the disc is shown only if the new picture has not arrived and
                 // set m_currentPictureUrl in the meantime. Example: old "a", new "b" arriving
                 // after one second, so the check fails and the new cover stays.
                 m_albumCoverImageView.postDelayed(new Runnable() {

                 @Override
                 public void run() {

                     // The runnable can fire after the fragment detached or the activity finished,
                     // so it checks again before touching any view.
                     if(getActivity() == null || getActivity().isFinishing() || isDetached())
                         return;

                     GetPlayerStateSyncAction playerStateAction = new GetPlayerStateSyncAction();
                     SyncActionBus.getDefault().call(playerStateAction);

                     GetCurrentTrackSyncAction trackAction = new GetCurrentTrackSyncAction();
                     SyncActionBus.getDefault().call(trackAction);

                     if(playerStateAction.m_playerState == PlayerState.PlayerStateNotConnected ||
                             playerStateAction.m_playerState == PlayerState.PlayerStateNotLaunched ||
                             trackAction.m_trackItem == null ||
                             trackAction.m_trackItem.m_pictureUrl == null ||
                             (m_currentPictureUrl != null &&
                             !m_currentPictureUrl.equalsIgnoreCase(trackAction.m_trackItem.m_pictureUrl)) ||
                             playerStateAction.m_playerType == PlayerType.PlayerTypeAds) {
                         resetAlbumCover();
                     }
                 }
                 }, 3000);
            }
            else {
                // Every other reason (disconnected, not launched, no track or URL, ads) switches
                // to the disc at once.
                resetAlbumCover();
            }

            // The new cover is requested in the delayed case too, so the 3000 ms window has
            // something to wait for.
            if(getCurrentTrackAction.m_trackItem != null &&
                    getCurrentTrackAction.m_trackItem.m_pictureUrl != null &&
                    blur) {
                RemoteCoreService.getInstance().getEventBus().post(new RefreshCurrentCoverAction());
            }
        }

        // A state matching none of these four leaves the current icon unchanged.
        if(getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotConnected)
            m_playButton.setImageResource(R.drawable.ic_action_cancel_black);
        else if(getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotLaunched)
            m_playButton.setImageResource(R.drawable.ic_action_io_black);
        else if(getPlayerStateAction.m_playerState == PlayerState.PlayerStatePaused)
            m_playButton.setImageResource(R.drawable.ic_action_playback_play_black);
        else if(getPlayerStateAction.m_playerState == PlayerState.PlayerStatePlaying)
            m_playButton.setImageResource(R.drawable.ic_action_playback_pause_black);

        if(getPlayerStateAction.m_shuffle)
            m_shuffleButton.setImageResource(R.drawable.ic_action_playback_schuffle_blue);
        else
            m_shuffleButton.setImageResource(R.drawable.ic_action_playback_schuffle_black);

        // A repeat type outside the three handled here leaves the icon unchanged.
        if(getPlayerStateAction.m_repeatType == RepeatType.RepeatNone)
            m_repeatButton.setImageResource(R.drawable.ic_action_playback_repeat_black);
        else if(getPlayerStateAction.m_repeatType == RepeatType.RepeatOnce)
            m_repeatButton.setImageResource(R.drawable.ic_action_playback_repeat_1_blue);
        else if(getPlayerStateAction.m_repeatType == RepeatType.RepeatAlways)
            m_repeatButton.setImageResource(R.drawable.ic_action_playback_repeat_blue);

        // Seeking is allowed for normal playback and blocked for ads. For both radio types the
        // support_change_radio_track_progress boolean resource decides, and any other type keeps
        // the bar's current enabled state.
        if(getPlayerStateAction.m_playerType == PlayerType.PlayerTypeNormal) {
            m_trackPosSeekBar.setEnabled(true);
        }
        else if(getPlayerStateAction.m_playerType == PlayerType.PlayerTypeAds) {
            m_trackPosSeekBar.setEnabled(false);
            // Ads replace both labels, overriding the track and artist set above.
            m_trackNameTextView.setText(R.string.ads);
            m_artistNameTextView.setText(R.string.ads);
        }
        else {
            if(getPlayerStateAction.m_playerType == PlayerType.PlayerTypeRadio) {
                if(!getResources().getBoolean(R.bool.support_change_radio_track_progress))
                    m_trackPosSeekBar.setEnabled(false);
                else
                    m_trackPosSeekBar.setEnabled(true);
            }
            else if(getPlayerStateAction.m_playerType == PlayerType.PlayerTypeSmartRadio) {
                if(!getResources().getBoolean(R.bool.support_change_radio_track_progress))
                    m_trackPosSeekBar.setEnabled(false);
                else
                    m_trackPosSeekBar.setEnabled(true);
            }
        }

        // INVISIBLE rather than GONE keeps each button's layout space, so the remaining controls
        // do not shift when a feature is unavailable.
        m_prevButton.setVisibility(getPlayerStateAction.m_prevEnabled ? View.VISIBLE : View.INVISIBLE);
        m_nextButton.setVisibility(getPlayerStateAction.m_nextEnabled ? View.VISIBLE : View.INVISIBLE);
        m_likeButton.setVisibility(getPlayerStateAction.m_likeEnabled ? View.VISIBLE : View.INVISIBLE);
        m_dislikeButton.setVisibility(getPlayerStateAction.m_dislikeEnabled ? View.VISIBLE : View.INVISIBLE);
        m_lyricsButton.setVisibility(getPlayerStateAction.m_lyricsEnabled ? View.VISIBLE : View.INVISIBLE);
        m_repeatButton.setVisibility(getPlayerStateAction.m_repeatEnabled ? View.VISIBLE : View.INVISIBLE);
        m_shuffleButton.setVisibility(getPlayerStateAction.m_shuffleEnabled ? View.VISIBLE : View.INVISIBLE);

        // Keeps an open volume dialog in step with the reported level; any exception from the bar
        // is swallowed.
        if(m_volumeSeekBar != null) {
            try {
                m_volumeSeekBar.setProgress(getPlayerStateAction.m_volumeLevel);
            }
            catch(Exception ex) {
            }
        }

        // Position and duration are redrawn last, subject to the one-second suppression in
        // refreshTrackPos.
        refreshTrackPos();


        // ask once whether the player should be launched
        if(getPlayerStateAction.m_stateReceived &&
            getPlayerStateAction.m_playerState == PlayerState.PlayerStateNotLaunched &&
                !m_askedUserToLaunchPlayer) {

            // m_stateReceived keeps a state that has not yet been received from triggering the
            // prompt. The flag is set before the dialog opens, so a refresh while it is showing
            // cannot open a second one.
            m_askedUserToLaunchPlayer = true;
            askUserLaunchPlayer();
        }
    }

    /**
     * Cross-fades the cover to the disc drawable over 1000 ms, starting from the current image or
     * from transparent. If building the transition throws, the disc is set directly. The
     * background is cleared in every case.
     */
    private void resetAlbumCover() {

        try {
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[] { m_albumCoverImageView.getDrawable() != null ?
                            m_albumCoverImageView.getDrawable() : new ColorDrawable(Color.TRANSPARENT),
                    getResources().getDrawable(R.drawable.disc)});
            m_albumCoverImageView.setImageDrawable(transitionDrawable);
            m_albumCoverImageView.setScaleType(ScaleType.FIT_CENTER);

            transitionDrawable.startTransition(1000);
            transitionDrawable.setCrossFadeEnabled(true);
        }
        catch(Exception ex) {
            m_albumCoverImageView.setImageResource(R.drawable.disc);
            m_albumCoverImageView.setScaleType(ScaleType.FIT_CENTER);
        }

        resetBackground();
    }

    /**
     * Redraws the seek bar and the time labels from synchronous reads. It is called at the end of
     * refreshPlayerState and on every TrackPosChangedEvent.
     */
    private void refreshTrackPos() {

        // check
        if(RemoteCoreService.getInstance() == null)
            return;

        // ignore updates right after the user moved the seek bar
        if(System.currentTimeMillis() - m_lastSetTrackPosTime < 1000)
            return;

        // m_lastSetTrackPosTime starts at 0, so the one-second check above always passes before
        // the first seek. Example: a seek released at 10000 ms, then an update at 10500 is ignored
        // (500 < 1000), and one at 11200 is applied.
        GetCurrentTrackSyncAction getTrackItemAction = new GetCurrentTrackSyncAction();
        SyncActionBus.getDefault().call(getTrackItemAction);

        // The maximum is set before the progress because SeekBar clamps progress to its maximum; a
        // position within the new duration would otherwise be cut to the old one. No track gives a
        // maximum of 0.
        if(getTrackItemAction.m_trackItem != null)
            m_trackPosSeekBar.setMax(getTrackItemAction.m_trackItem.m_duration);
        else
            m_trackPosSeekBar.setMax(0);

        GetCurrentTrackPosSyncAction getTrackPosAction = new GetCurrentTrackPosSyncAction();
        SyncActionBus.getDefault().call(getTrackPosAction);

        GetPlayerStateSyncAction getPlayerStateAction = new GetPlayerStateSyncAction();
        SyncActionBus.getDefault().call(getPlayerStateAction);

        // Ads show an empty bar, while the position label below still uses the reported position.
        if(getPlayerStateAction.m_playerType == PlayerType.PlayerTypeAds)
            m_trackPosSeekBar.setProgress(0);
        else
            m_trackPosSeekBar.setProgress(getTrackPosAction.m_trackPos);

        m_trackPosTextView.setText(getTimeString(getTrackPosAction.m_trackPos));

        // The duration label reads 00:00 for ads or when no track is known.
        if(getTrackItemAction.m_trackItem != null && getPlayerStateAction.m_playerType != PlayerType.PlayerTypeAds)
            m_trackDurationTextView.setText(getTimeString(getTrackItemAction.m_trackItem.m_duration));
        else
            m_trackDurationTextView.setText(getTimeString(0));
    }

    /**
     * Splits a count of seconds into zero-padded minutes and seconds, with no wrapping into hours.
     * Example: 125 gives min 2 and sec 5, so "02:05"; 3725 gives "62:05".
     */
    private String getTimeString(int seconds) {
        int min = seconds/60;
        int sec = seconds - 60 * min;

        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Asks whether to launch the player. Only the positive answer sends the launch action, after
     * an info crouton; the negative answer just dismisses.
     */
    private void askUserLaunchPlayer() {

        if(getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.player_not_launched);
        builder.setMessage(R.string.ask_launch_player);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog is dismissed first, and then getActivity() is cast to
                // RemoteUiBaseActivity for the crouton, so the fragment must still be attached
                // when the user answers.
                dialog.dismiss();

                ((RemoteUiBaseActivity)getActivity()).showCrouton(
                        getString(R.string.launching_player),
                        CroutonStyles.INFO);
                ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}

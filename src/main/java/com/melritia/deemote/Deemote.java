/*
 * Application object that adds a Deezer account entry and a start-flow entry to the remote UI's
 * menu drawer. onCreate builds the DeezerRequests helper and listens for the core-started
 * broadcast. Each such broadcast calls registerToCore, which subscribes this object to the core
 * service's event bus and to the SyncActionBus once the service instance exists. The handlers add
 * the two items and react when one is selected. When user details change, a handler posts
 * UpdateMenuAction, and onMenuUpdateRequiredEvent rewrites the account label in the adapter it is
 * given.
 */
package com.melritia.deemote;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melritia.deemote.activities.LoginActivity;
import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.UserDetailsChangedEvent;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remoteui.RemoteUiBaseActivity;
import com.melritia.remoteui.actions.UiInitMenuDrawerSyncAction;
import com.melritia.remoteui.actions.UpdateMenuAction;
import com.melritia.remoteui.events.MenuUpdateRequiredEvent;
import com.melritia.remoteui.events.UiMenuDrawerItemSelectedSyncEvent;
import com.melritia.remoteui.tools.CroutonStyles;
import com.melritia.remoteui.types.MenuDrawerDetailsItem;
import com.melritia.remoteui.types.MenuDrawerItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Deemote extends Application {
    /**
     * Guards registerToCore so that repeated core-started broadcasts do not register this object
     * or DeezerRequests a second time.
     */
    private boolean m_registeredToCore = false;
    private DeezerRequests m_deezerRequests;
    private BroadcastReceiver m_receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is created before the receiver is registered, so registerToCore never sees it null.
        m_deezerRequests = new DeezerRequests(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.core_started));
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registerToCore();
            }
        };
        registerReceiver(m_receiver, filter);
    }

    public void registerToCore() {
        // If the service has not been created yet, nothing is registered and the flag stays false,
        // so a later broadcast can retry.
        if (RemoteCoreService.getInstance() == null || m_registeredToCore)
            return;

        // Register to the RemoteCoreService bus
        RemoteCoreService.getInstance().getEventBus().register(this);

        // Also to Remote Ui bus (SyncBus)
        SyncActionBus.getDefault().register(this);

        m_deezerRequests.registerToCore();

        // The flag is set only after all three registrations, so it stays false if any of them
        // throws.
        m_registeredToCore = true;
    }

    public DeezerRequests getDeezerRequests()
    {
        return m_deezerRequests;
    }

    @Action
    public void onUiInitMenuDrawerSyncAction(UiInitMenuDrawerSyncAction action) {
        String username = ConnectionHelper.getUserFullName();
        // Without a full name, the label falls back to whether the Deezer session is valid.
        // onMenuUpdateRequiredEvent repeats this choice, and the two must stay in step.
        if (username == null) {
            if (m_deezerRequests.isSessionValid())
                username = getString(R.string.authenticated);
            else
                username = getString(R.string.not_authenticated);
        }

        MenuDrawerDetailsItem deezerAccountItem = new MenuDrawerDetailsItem(R.drawable.ic_action_user_black,
                getString(R.string.deezer_account),
                username,
                getResources().getInteger(R.integer.action_deezer_account),
                3000);
        action.m_menuArrayAdapter.addItem(deezerAccountItem);

        MenuDrawerItem deezerStartFlowItem = new MenuDrawerItem(R.drawable.ic_action_playback_play_black,
                getString(R.string.start_flow),
                getResources().getInteger(R.integer.action_deezer_flow),
                200);
        action.m_menuArrayAdapter.addItem(deezerStartFlowItem);
    }

    @Action
    public void onUiMenuDrawerItemSelectedSyncEvent(UiMenuDrawerItemSelectedSyncEvent event) {
        // Action ids come from the same integer resources used when the items were added, so
        // matching depends on those resource values staying distinct.
        if (event.m_actionId == getResources().getInteger(R.integer.action_deezer_account)) {
            Intent intent = new Intent(event.m_activity, LoginActivity.class);
            event.m_activity.startActivity(intent);
        } else if (event.m_actionId == getResources().getInteger(R.integer.action_deezer_flow)) {
            PlayerState state = ItemsHelper.getPlayerState();
            // The flow branch stops silently when no activity is attached, before the casts below.
            if (event.m_activity == null)
                return;
            // A missing connection and an unlaunched player each get their own alert. Any other
            // state sends the flow command.
            if (state == PlayerState.PlayerStateNotConnected)
            {
                ((RemoteUiBaseActivity)event.m_activity).showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
                return;
            }
            if (state == PlayerState.PlayerStateNotLaunched)
            {
                ((RemoteUiBaseActivity)event.m_activity).showCrouton(getString(R.string.need_player), CroutonStyles.ALERT);
                return;
            }

            ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeFlow);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserDetailsChangedEvent(UserDetailsChangedEvent event) {
        // POSTING mode runs this on whichever thread posted the event. It only forwards a menu
        // refresh request onto the core bus.
        RemoteCoreService.getInstance().getEventBus().post(new UpdateMenuAction());
    }

    @Action
    public void onMenuUpdateRequiredEvent(MenuUpdateRequiredEvent event) {
        MenuDrawerDetailsItem menuItem = (MenuDrawerDetailsItem) event.m_menuArrayAdapter.getItemFromActionId(getResources().getInteger(R.integer.action_deezer_account));
        // The account item may not be in this adapter, and then nothing is refreshed.
        if (menuItem == null)
            return;

        String username = ConnectionHelper.getUserFullName();
        if (username == null) {
            if (m_deezerRequests.isSessionValid())
                username = getString(R.string.authenticated);
            else
                username = getString(R.string.not_authenticated);
        }

        menuItem.setDetails(username);

        // The adapter must be told of the change for the drawer to redraw the new label.
        event.m_menuArrayAdapter.notifyDataSetChanged();
    }
}

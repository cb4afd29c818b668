/*
 * Starts the remote core service when no instance exists and tells the fragment, at most once per
 * helper, that the core is ready. onResume calls the ready callback at once when the service
 * reports ready; otherwise it registers a receiver for the application_ready broadcast and checks
 * again afterwards. onPause and onDestroy unregister that receiver. The event bus methods
 * subscribe the fragment to the service's bus, or only start the service when it is not running
 * yet.
 */
package com.melritia.remotecore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RemoteCoreFragmentBindHelper {

    private RemoteCoreFragment m_fragment;

    /**
     * Becomes true the first time onRemoteCoreReady runs, so a second trigger from the receiver or
     * the direct check returns early.
     */
    private Boolean m_bound = false;
    private BroadcastReceiver m_receiver;

    /**
     * The fragment must already have an activity here, because doStartService builds its intent
     * from getActivity().
     */
    public RemoteCoreFragmentBindHelper(RemoteCoreFragment fragment) {
        m_fragment = fragment;
        m_receiver = null;
        if (RemoteCoreService.getInstance() == null)
            doStartService();
    }

    private void callReadyMethod() {
        synchronized (m_bound) {
            if (m_bound)
                return;
            m_bound = true;
            m_fragment.onRemoteCoreReady();
        }
    }

    public void onResume() {
        if (RemoteCoreService.getInstance() != null
                && RemoteCoreService.getInstance().isApplicationReady()) {
            callReadyMethod();
        } else {
            // The receiver is registered at most once between pauses, because onPause clears
            // m_receiver.
            if (m_receiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(m_fragment.getString(R.string.application_ready));

                m_receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        callReadyMethod();
                    }
                };
                m_fragment.getActivity().registerReceiver(m_receiver, intentFilter);
                // The service may have become ready while the receiver was being registered
                if (RemoteCoreService.getInstance() != null
                        && RemoteCoreService.getInstance().isApplicationReady()) {
                    callReadyMethod();
                }
            }
        }
    }

    public void onPause() {
        if (m_receiver != null) {
            m_fragment.getActivity().unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * When the service is not running yet, this call only starts it and the fragment is not
     * registered, so a later call is needed to subscribe.
     */
    public void registerEventBus() {
        try {
            if (RemoteCoreService.getInstance() == null)
                doStartService();
            else
                RemoteCoreService.getInstance().getEventBus().register(m_fragment);
        } catch (Exception e) {
        }

    }

    public void unregisterEventBus() {
        try {
            RemoteCoreService.getInstance().getEventBus().unregister(m_fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doStartService() {
        Intent intent = new Intent(m_fragment.getActivity(), RemoteCoreService.class);
        m_fragment.getActivity().startService(intent);
    }

    /**
     * Exceptions are swallowed here because the receiver may already have been unregistered by
     * onPause.
     */
    public void onDestroy() {
        if (m_receiver != null) {
            try {
                m_fragment.getActivity().unregisterReceiver(m_receiver);
            } catch (Exception e) {

            }
        }
    }

}

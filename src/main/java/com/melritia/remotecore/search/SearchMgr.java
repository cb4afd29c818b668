/*
 * Keeps the most recent search string for the service. Asynchronous SetLastSearchAction events
 * store it, ClearSearchEvent resets it to null, and a GetLastSearchSyncAction puts it into the
 * action object the caller reads back. Each of the three takes m_searchLock, since ASYNC handlers
 * may run on background threads alongside the reader.
 */
package com.melritia.remotecore.search;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetLastSearchSyncAction;
import com.melritia.remotecore.actions.SetLastSearchAction;
import com.melritia.remotecore.events.ClearSearchEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchMgr {

    /**
     * Holds the reference delivered with the last SetLastSearchAction.
     */
    private String m_searchString;

    // TODO : use a read/write lock to speed it up
    private Lock m_searchLock;
    private RemoteCoreService m_service;

    public SearchMgr(RemoteCoreService service) {

        m_service = service;
        m_searchLock = new ReentrantLock();

        m_service.getEventBus().register(this);
        SyncActionBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSetLastSearchAction(SetLastSearchAction setLastSearchAction) {

        m_searchLock.lock();
        m_searchString = setLastSearchAction.m_searchString;
        m_searchLock.unlock();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClearSearchEvent(ClearSearchEvent clearSearchEvent) {

        m_searchLock.lock();
        m_searchString = null;
        m_searchLock.unlock();
    }

    /**
     * The answer goes back by writing into the passed action object rather than through a return
     * value.
     */
    @Action
    public void onGetLastSearchSyncAction(GetLastSearchSyncAction getLastSearchSyncAction) {

        m_searchLock.lock();
        // Null until the first SetLastSearchAction arrives, and again once the search is cleared.
        getLastSearchSyncAction.m_searchString = m_searchString;
        m_searchLock.unlock();
    }
}

/*
 * Counts the distinct UTC days the service has been used and decides when to prompt the user to
 * buy, keeping its counters in the default SharedPreferences. The constructor, each preferences
 * update and each don't-ask action call checkBuyPreferences. It reloads the four fields, counts a
 * new day if one has started, and schedules a timer task that posts UiAskBuyAction when
 * shouldAskBuy holds. Showing the dialog records its time, which silences the prompt for the rest
 * of that day. The ASYNC handlers may run concurrently, so the fields are guarded by m_buyLock.
 */
package com.melritia.remotecore.reminders;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.CanDisplayBuyDialogSyncAction;
import com.melritia.remotecore.actions.DontAskBuyAction;
import com.melritia.remotecore.actions.UiAskBuyAction;
import com.melritia.remotecore.events.DisplayingBuyAppDialogEvent;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Buy {

    /**
     * The prompt is due on day counts divisible by this, so 3, 6, 9 and so on, but not 0.
     */
    public static final int DAYS_INTERVAL = 3;

    private RemoteCoreService m_service;
    private int m_daysCount;
    private long m_lastUsedTime;
    private boolean m_dontask;
    private Timer m_timer;
    private long m_lastBuyAskTime;

    // TODO : use a read/write lock to speed it up ?
    private Lock m_buyLock;

    public Buy(RemoteCoreService service) {

        m_service = service;
        m_buyLock = new ReentrantLock();
        m_daysCount = 0;
        m_lastUsedTime = 0;
        m_dontask = false;
        m_timer = new Timer();

        m_service.getEventBus().register(this);
        SyncActionBus.getDefault().register(this);

        // This runs after registration, so the stored counters are loaded and starting the service
        // can count as a new day.
        checkBuyPreferences();
    }

    // todo : which Async mode should we use ??
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPreferencesUpdatedEvent(PreferencesUpdatedEvent preferencesUpdatedEvent) {

        checkBuyPreferences();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDisplayingBuyAppDialogEvent(DisplayingBuyAppDialogEvent displayingRateAppDialogEvent) {

        long now = System.currentTimeMillis();

        // Save the time the dialog was displayed
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();
        editor.putLong(m_service.getString(R.string.preferences_last_buy_ask_time), now);
        editor.commit();

        // Once this field is set, shouldAskBuy returns false for the rest of the current UTC day.
        m_buyLock.lock();
        m_lastBuyAskTime = now;
        m_buyLock.unlock();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDontAskBuyAction(DontAskBuyAction dontAskBuyAction) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();
        editor.putBoolean(m_service.getString(R.string.preferences_dont_ask_buy), dontAskBuyAction.m_dontAsk);
        editor.commit();

        m_buyLock.lock();
        m_dontask = dontAskBuyAction.m_dontAsk;
        m_buyLock.unlock();

        // The recheck reloads everything from preferences, so it sees the flag just committed;
        // when that flag is true, no task is scheduled.
        checkBuyPreferences();
    }

    @Action
    public void onCanDisplayBuyDialogSyncAction(CanDisplayBuyDialogSyncAction canDisplayBuyDialogSyncAction) {

        // The answer goes back by writing into the passed action object rather than through a
        // return value.
        canDisplayBuyDialogSyncAction.m_can = shouldAskBuy();
    }

    private void checkBuyPreferences() {

        // Get the user's previous days count
        m_buyLock.lock();
        // Absent keys read as 0 or false, so a first run starts with no days counted and nothing
        // asked.
        m_daysCount = PreferenceManager.getDefaultSharedPreferences(m_service).getInt(m_service.getString(R.string.preferences_days_count_buy), 0);
        m_lastUsedTime = PreferenceManager.getDefaultSharedPreferences(m_service).getLong(m_service.getString(R.string.preferences_last_used_time_buy), 0);
        m_dontask = PreferenceManager.getDefaultSharedPreferences(m_service).getBoolean(m_service.getString(R.string.preferences_dont_ask_buy), false);
        m_lastBuyAskTime = PreferenceManager.getDefaultSharedPreferences(m_service).getLong(m_service.getString(R.string.preferences_last_buy_ask_time), 0);
        m_buyLock.unlock();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();

        // If last used on another day, count a new day (not while a prompt is already due)
        m_buyLock.lock();
        long now = System.currentTimeMillis();
        // Day numbers are millis / 86,400,000 in UTC, so 432,000,000 ms is day 5. shouldAskBuy
        // takes m_buyLock again, which only works because the lock is reentrant. For example, a
        // count of 2 last used yesterday becomes 3 and is saved with now.
        if ((m_lastUsedTime / (1000*60*60*24)) != (now / (1000*60*60*24)) && !shouldAskBuy()) {

            // Increment the days count by 1 and save it
            m_daysCount++;
            editor.putInt(m_service.getString(R.string.preferences_days_count_buy), m_daysCount);

            m_lastUsedTime = now;
            editor.putLong(m_service.getString(R.string.preferences_last_used_time_buy), now);
        }
        m_buyLock.unlock();

        // Save user preferences
        editor.commit();

        // This runs after the commit and outside the lock; with the example count of 3 and no ask
        // today, a task is scheduled.
        checkShouldAskBuy();
    }

    private boolean shouldAskBuy() {

        m_buyLock.lock();

        // Every x days
        boolean should = (((m_daysCount % DAYS_INTERVAL) == 0) && (m_daysCount != 0)

        // if last display was not today
                        && (m_lastBuyAskTime / (1000*60*60*24) != System.currentTimeMillis() / (1000*60*60*24)));

        boolean askbuy = m_dontask ? false : should;

        m_buyLock.unlock();

        return askbuy;
    }

    // Schedule the prompt 1 minute from now
    private void checkShouldAskBuy() {
        if (shouldAskBuy()) {
            // Each check that finds the prompt due schedules another task on the shared Timer.
            m_timer.schedule(new AskBuyTimerTask(), 60*1000);
        }
    }

    private class AskBuyTimerTask extends TimerTask {
        @Override
        public void run() {

            // This runs on the Timer thread without taking m_buyLock and only posts; the prompt
            // rule is not checked again when it fires.
            m_service.getEventBus().post(new UiAskBuyAction());
        }
    }
}

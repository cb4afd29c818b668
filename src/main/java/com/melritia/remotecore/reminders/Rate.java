package com.melritia.remotecore.reminders;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.CanDisplayRateDialogSyncAction;
import com.melritia.remotecore.actions.DontAskRateAction;
import com.melritia.remotecore.actions.UiAskRateAction;
import com.melritia.remotecore.events.DisplayingRateAppDialogEvent;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Counts distinct days of use in shared preferences and, every DAYS_INTERVAL days, posts a
 * UiAskRateAction unless the user opted out. m_rateLock guards all counters.
 */
public class Rate {

    /**
     * The prompt becomes due when the day count reaches 5, 10, 15 and so on.
     */
    public static final int DAYS_INTERVAL = 5;

    private RemoteCoreService m_service;
    private int m_daysCount;
    private long m_lastUsedTime;
    private boolean m_dontask;
    private Timer m_timer;
    private long m_lastRateAskTime;
    private AskRateTimerTask m_askRateTask;

    // TODO : use a read/write lock to speed it up ?
    private Lock m_rateLock;

    public Rate(RemoteCoreService service) {

        m_service = service;
        m_rateLock = new ReentrantLock();
        m_daysCount = 0;
        m_lastUsedTime = 0;
        m_dontask = false;
        // Must exist before checkRatePreferences runs, because that call may schedule a task on
        // it.
        m_timer = new Timer();

        m_service.getEventBus().register(this);
        SyncActionBus.getDefault().register(this);

        checkRatePreferences();
    }

    // todo : which Async mode should we use ??
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPreferencesUpdatedEvent(PreferencesUpdatedEvent preferencesUpdatedEvent) {

        checkRatePreferences();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDisplayingRateAppDialogEvent(DisplayingRateAppDialogEvent displayingRateAppDialogEvent) {

        long now = System.currentTimeMillis();

        // Save the time the dialog was displayed
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();
        editor.putLong(m_service.getString(R.string.preferences_last_rate_ask_time), now);
        editor.commit();

        m_rateLock.lock();
        m_lastRateAskTime = now;
        m_rateLock.unlock();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDontAskRateAction(DontAskRateAction dontAskRateAction) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();
        editor.putBoolean(m_service.getString(R.string.preferences_dont_ask_rate), dontAskRateAction.m_dontAsk);
        editor.commit();

        m_rateLock.lock();
        m_dontask = dontAskRateAction.m_dontAsk;
        m_rateLock.unlock();

        // Runs after commit because it reloads every field from preferences and would otherwise
        // read back the old flag.
        checkRatePreferences();
    }

    @Action
    public void onCanDisplayRateDialogSyncAction(CanDisplayRateDialogSyncAction canDisplayRateDialogSyncAction) {

        // The answer is written into the action object rather than returned.
        canDisplayRateDialogSyncAction.m_can = shouldAskRate();
    }

    private void checkRatePreferences() {

        // Get the user's previous days count
        m_rateLock.lock();
        // Preferences are the source of truth, and each check refreshes the fields from them.
        // Defaults of 0 make the first run count as a new day.
        m_daysCount = PreferenceManager.getDefaultSharedPreferences(m_service).getInt(m_service.getString(R.string.preferences_days_count), 0);
        m_lastUsedTime = PreferenceManager.getDefaultSharedPreferences(m_service).getLong(m_service.getString(R.string.preferences_last_used_time), 0);
        m_dontask = PreferenceManager.getDefaultSharedPreferences(m_service).getBoolean(m_service.getString(R.string.preferences_dont_ask_rate), false);
        m_lastRateAskTime = PreferenceManager.getDefaultSharedPreferences(m_service).getLong(m_service.getString(R.string.preferences_last_rate_ask_time), 0);
        m_rateLock.unlock();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_service).edit();

        // If last used on another day, count a new day (not while a prompt is already due)
        m_rateLock.lock();
        long now = System.currentTimeMillis();
        // A day is the UTC day number, millis / 86,400,000; 432,000,000 ms is day 5. shouldAskRate
        // takes m_rateLock again, which only works because the lock is reentrant. While a prompt
        // is due and not yet shown since the last counted day, the count holds.
        if ((m_lastUsedTime / (1000*60*60*24)) != (now / (1000*60*60*24)) && !(shouldAskRate() && m_lastRateAskTime < m_lastUsedTime)) {

            // Increment the days count by 1 and save it
            m_daysCount++;
            editor.putInt(m_service.getString(R.string.preferences_days_count), m_daysCount);

            m_lastUsedTime = now;
            editor.putLong(m_service.getString(R.string.preferences_last_used_time), now);
        }
        m_rateLock.unlock();

        // Save user preferences
        editor.commit();

        checkShouldAskRate();
    }

    /**
     * A zero count is excluded because 0 % 5 is also 0. The opt-out flag overrides the other
     * conditions.
     */
    private boolean shouldAskRate() {

        m_rateLock.lock();

        // Every x days
        boolean should = (((m_daysCount % DAYS_INTERVAL) == 0) && (m_daysCount != 0)

        // if last display was not today
                        && (m_lastRateAskTime / (1000*60*60*24) != System.currentTimeMillis() / (1000*60*60*24)));

        boolean askrate = m_dontask ? false : should;

        m_rateLock.unlock();

        return askrate;
    }

    // Schedule the prompt 1 minute from now
    private void checkShouldAskRate() {
        if (shouldAskRate() && m_askRateTask == null) {
            // A check that finds a prompt due schedules a task, unless one is pending; it fires on
            // the Timer thread after 60,000 ms.
            m_askRateTask = new AskRateTimerTask();
            m_timer.schedule(m_askRateTask, 60*1000);
        }
    }

    private class AskRateTimerTask extends TimerTask {
        @Override
        public void run() {

            m_askRateTask = null;
            m_service.getEventBus().post(new UiAskRateAction());
        }
    }
}

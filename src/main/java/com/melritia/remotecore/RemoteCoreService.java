/*
 * Android service that holds the remote core's managers, caches and shared timer for the whole
 * process. getInstance returns null until onStartCommand has stored this object and run
 * bootService, so the getters are usable only after a start command, not after a bind alone. A
 * start command forwards widget play/pause intents to the default EventBus as a
 * NotificationAction. It marks the application ready on an application_ready intent, or else
 * broadcasts core_started after a fresh boot. Readiness is also set when an ApplicationReadyEvent
 * is posted. onDestroy stops the state manager, timer and toast thread and leaves the bus.
 */
package com.melritia.remotecore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.Interstitial.InterstitialMgr;
import com.melritia.remotecore.MediaSession.MediaSessionMgr;
import com.melritia.remotecore.RemoteControl.RemoteControlMgr;
import com.melritia.remotecore.TagManager.TagMgr;
import com.melritia.remotecore.actions.NotificationAction;
import com.melritia.remotecore.billing.BillingMgr;
import com.melritia.remotecore.billing.FullUsersMgr;
import com.melritia.remotecore.billing.PromoMgr;
import com.melritia.remotecore.calls.CallsMgr;
import com.melritia.remotecore.connection.ConnectionMgr;
import com.melritia.remotecore.events.ApplicationInvisibleEvent;
import com.melritia.remotecore.events.ApplicationReadyEvent;
import com.melritia.remotecore.events.ApplicationVisibleEvent;
import com.melritia.remotecore.items.ItemsMgr;
import com.melritia.remotecore.lookup.LookupMgr;
import com.melritia.remotecore.notifications.NotificationsMgr;
import com.melritia.remotecore.oauth.OAuthTokenKeeper;
import com.melritia.remotecore.reminders.Buy;
import com.melritia.remotecore.reminders.Rate;
import com.melritia.remotecore.search.SearchMgr;
import com.melritia.remotecore.state.StateMgr;
import com.melritia.remotecore.storage.Preferences;
import com.melritia.remotecore.tools.AwaitingDisplayErrorMsg;
import com.melritia.remotecore.tools.BitmapCache;
import com.melritia.remotecore.tools.CorePreferences;
import com.melritia.remotecore.tools.ItemsCache;
import com.melritia.remotecore.tools.ObjectsCache;
import com.melritia.remotecore.tools.ToastHandler;
import com.melritia.remotecore.user.UserItemsMgr;
import com.melritia.remotecore.user.UserMgr;

import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteCoreService extends Service {

    /**
     * Set only through create, from onStartCommand; it stays null until the first start command is
     * handled.
     */
    private static RemoteCoreService instance;

    protected static void create(RemoteCoreService instance) {
        RemoteCoreService.instance = instance;
    }

    public static RemoteCoreService getInstance() {
        if (instance == null)
            return null;
        return instance;
    }

    /**
     * onBind returns this binder, so clients in the same process can reach the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public RemoteCoreService getService() {
            return RemoteCoreService.this;
        }
    }

    /**
     * Absorbs the NoSubscriberEvent that EventBus posts when an event finds no subscriber,
     * handling it on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNoSubscriberEvent(NoSubscriberEvent e) {
        //Do nothing
    }

    /**
     * POSTING mode runs this on the poster's thread, so the flag is already set when post returns.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onApplicationReadyEvent(ApplicationReadyEvent e) {
        m_applicationReady = true;
    }

    /**
     * Set to true by an ApplicationReadyEvent or an application_ready intent, and never reset to
     * false in this class.
     */
    private boolean m_applicationReady = false;
    private boolean m_applicationIsVisible = false;

    /**
     * No managers are built here; bootService runs from onStartCommand, so a service that is only
     * bound has null managers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Relies on bootService having run, since m_stateMgr, m_timer and m_toastHandler are
        // created there.
        super.onDestroy();
        m_stateMgr.onDestroy();
        m_timer.cancel();
        m_toastHandler.getLooper().quit();
        getEventBus().unregister(this);
    }

    /**
     * Creates every manager with this service as its context, then the toast thread. It joins the
     * bus last, so the bus handlers above can run only after all managers exist.
     */
    private void bootService() {
        m_timer = new Timer();
        m_connectionMgr = new ConnectionMgr(RemoteCoreService.this);
        m_preferences = new Preferences(this);
        m_stateMgr = new StateMgr(this);
        m_bitmapCache = new BitmapCache(this);
        m_objectsCache = new ObjectsCache();
        m_lookupMgr = new LookupMgr(this);
        m_itemsMgr = new ItemsMgr(this);
        m_itemsCache = new ItemsCache(this);
        m_userMgr = new UserMgr(this);
        m_searchMgr = new SearchMgr(this);
        m_userItemsMgr = new UserItemsMgr(this);
        m_billingMgr = new BillingMgr(this);
        m_buy = new Buy(this);
        m_rate = new Rate(this);
        m_mediaSessionMgr = new MediaSessionMgr(this);
        m_notificationsMgr = new NotificationsMgr(this);
        m_callsMgr = new CallsMgr(this);
        m_remoteControlMgr = new RemoteControlMgr(this);
        m_tagMgr = new TagMgr(this);
        m_interstitialMgr = new InterstitialMgr(this);
        m_promoMgr = new PromoMgr(this);
        m_fullUsersMgr = new FullUsersMgr(this);
        m_oauthMgr = new OAuthTokenKeeper(this);
        m_awaitingDisplayErrorMsg = new AwaitingDisplayErrorMsg(this);

        // The toast handler runs on its own looper thread; onDestroy quits that looper.
        HandlerThread handlerThread = new HandlerThread("UIHandler");
        handlerThread.start();
        m_toastHandler = new ToastHandler(handlerThread.getLooper(), this);

        m_corePreferences = new CorePreferences(this);
        // EventBus throws if a subscriber registers twice; that exception is ignored here.
        try {
            getEventBus().register(RemoteCoreService.this);
        } catch (Exception e) {
        }

    }

    private ConnectionMgr m_connectionMgr;
    private Preferences m_preferences;
    private BitmapCache m_bitmapCache;
    private ObjectsCache m_objectsCache;
    private LookupMgr m_lookupMgr;
    private ItemsMgr m_itemsMgr;
    private UserMgr m_userMgr;
    private SearchMgr m_searchMgr;
    private StateMgr m_stateMgr;
    private ItemsCache m_itemsCache;
    private OAuthTokenKeeper m_oauthMgr;
    private UserItemsMgr m_userItemsMgr;
    private BillingMgr m_billingMgr;
    private Rate m_rate;
    private Buy m_buy;
    private TagMgr m_tagMgr;
    private Timer m_timer;
    private RemoteControlMgr m_remoteControlMgr;
    private MediaSessionMgr m_mediaSessionMgr;
    private CallsMgr m_callsMgr;
    private NotificationsMgr m_notificationsMgr;
    private ToastHandler m_toastHandler;
    private CorePreferences m_corePreferences;
    private InterstitialMgr m_interstitialMgr;
    private PromoMgr m_promoMgr;
    private FullUsersMgr m_fullUsersMgr;
    private AwaitingDisplayErrorMsg m_awaitingDisplayErrorMsg;

    /**
     * Queues the string as a DISPLAY_UI_TOAST message on the UIHandler thread, so any thread may
     * call it.
     */
    public void handleUIRequest(String s) {
        Message msg = m_toastHandler.obtainMessage(ToastHandler.DISPLAY_UI_TOAST);
        msg.obj = s;
        m_toastHandler.sendMessage(msg);
    }

    public boolean isApplicationReady() {
        return m_applicationReady;
    }

    /**
     * Always the process-wide default bus, so any code that uses EventBus.getDefault() shares
     * these events.
     */
    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public ConnectionMgr getConnectionMgr() {
        return m_connectionMgr;
    }

    public Preferences getPreferences() {
        return m_preferences;
    }

    public BitmapCache getBitmapCache() {
        return m_bitmapCache;
    }

    public ObjectsCache getObjectsCache() {
        return m_objectsCache;
    }

    public LookupMgr getLookupMgr() {
        return m_lookupMgr;
    }

    public ItemsMgr getItemsMgr() {
        return m_itemsMgr;
    }

    public UserMgr getUserMgr() {
        return m_userMgr;
    }

    public StateMgr getStateMgr() {
        return m_stateMgr;
    }

    public ItemsCache getItemsCache() {
        return m_itemsCache;
    }

    public OAuthTokenKeeper getOAuthTokenKeeper() {
        return m_oauthMgr;
    }

    public TagMgr getTagMgr() {
        return m_tagMgr;
    }

    public InterstitialMgr getInterstitialMgr() {
        return m_interstitialMgr;
    }

    public Timer getTimer() {
        return m_timer;
    }

    public MediaSessionMgr getMediaSessionMgr() {
        return m_mediaSessionMgr;
    }

    public PromoMgr getPromoMgr() {
        return m_promoMgr;
    }

    public BillingMgr getBillingMgr() {
        return m_billingMgr;
    }

    public FullUsersMgr getFullUsersMgr() {
        return m_fullUsersMgr;
    }

    /**
     * The post runs on a pool thread as a priority task, so POSTING-mode subscribers run on that
     * pool thread, not the caller's.
     */
    public void postAsyncEvent(final Object event) {
        PoolMgr.addPriorityTask(new IAsynchronousCallback() {
            @Override
            public void callback() {
                getEventBus().post(event);
            }
        }, "Async event");
    }

    /**
     * Same as postAsyncEvent, but the pool runs the post only after millis milliseconds.
     */
    public void postAsyncEventDelayed(final Object event, long millis) {
        PoolMgr.addTaskDelayed(new IAsynchronousCallback() {
            @Override
            public void callback() {
                getEventBus().post(event);
            }
        }, millis, "Delayed async event");
    }

    /**
     * The flag is set before the event is posted, so subscribers that call isApplicationVisible
     * see the new value.
     */
    public void setApplicationVisible() {
        m_applicationIsVisible = true;
        getEventBus().post(new ApplicationVisibleEvent());
    }

    public void setApplicationInvisible() {
        m_applicationIsVisible = false;
        getEventBus().post(new ApplicationInvisibleEvent());
    }

    public boolean isApplicationVisible() {
        return m_applicationIsVisible;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Remembers whether this call did the boot, which decides below whether core_started is
        // broadcast.
        boolean boot = false;
        // First start of this service object: store the instance, build the managers, then
        // announce below.
        if (getInstance() != this) {
            create(this);
            bootService();
            boot = true;
        }

        // Widget play/pause intents are forwarded to the bus as a NotificationAction, once the
        // managers are booted.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(getString(R.string.action_widget_play_pause))) {
            if (getEventBus() == null)
                return Service.START_NOT_STICKY;
            getEventBus().post(new NotificationAction(intent));
        }

        // Example: a first start carrying application_ready boots the managers and sets readiness
        // but sends no core_started. A first start with any other intent, or with a null intent,
        // sends core_started.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(getString(R.string.application_ready))) {
            m_applicationReady = true;
        } else if (boot) {
            Intent coreReadyIntent = new Intent();
            coreReadyIntent.setAction(getString(R.string.core_started));
            sendBroadcast(coreReadyIntent);
        }

        // START_STICKY makes the system restart the service after it is killed, possibly with a
        // null intent, which the null checks above handle.
        return START_STICKY;
    }

    public AwaitingDisplayErrorMsg getAwaitingErrorMsg() {
        return m_awaitingDisplayErrorMsg;
    }

    /**
     * A single binder instance is returned to every client.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

}

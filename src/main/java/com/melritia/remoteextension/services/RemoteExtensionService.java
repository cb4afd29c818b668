/*
 * Android service that builds its managers on the first start command and publishes itself through
 * a static instance. A start carrying the HERMES_STARTED action registers the service with core
 * once: it initializes Hermes, has each manager join the buses, subscribes itself, reconnects and
 * announces readiness. If core is not running yet, it starts core and waits for a later start.
 * Once registered, the service answers diagnostic requests from core by checking Hermes statuses
 * and showing alerts, and fills diagnostic text through SyncActionBus. onDestroy clears the
 * instance and leaves the buses.
 */
package com.melritia.remoteextension.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.Online;
import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetDiagnosticDetailsAction;
import com.melritia.remotecore.actions.GetDiagnosticTextSyncAction;
import com.melritia.remotecore.events.ApplicationReadyEvent;
import com.melritia.remoteextension.HermesInterface;
import com.melritia.remoteextension.R;
import com.melritia.remoteextension.connection.ConnectionMgr;
import com.melritia.remoteextension.oauth.OAuthMgr;
import com.melritia.remoteextension.state.StateMgr;
import com.melritia.remoteextension.tools.AlertsDialog;
import com.melritia.remoteextension.tools.DiagnosticText;
import com.melritia.remoteextension.tools.Preferences;

import java.util.Timer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Remote extension service
 */
public class RemoteExtensionService extends Service
{
	/**
	 * Holds instance of service
	 */
	private static RemoteExtensionService instance;

    /**
     * Binding clients in the same process receive this binder from onBind and call getService to
     * reach the running service object directly.
     */
    public class LocalBinder extends Binder
    {
        public RemoteExtensionService getService()
        {
            // Return this instance of the service so clients can call public methods
            return RemoteExtensionService.this;
        }
    }

    /**
     * Timer instance
     */
    private Timer m_timer;
    /**
     * Preferences instance
     */
    private Preferences m_preferences;
    /**
     * State manager instance
     */
    private StateMgr m_stateMgr;
    /**
     * Connection manager instance
     */
    private ConnectionMgr m_connectionMgr;
    /**
     * OAuth manager instance
     */
    private OAuthMgr m_oauthMgr;
    /**
     * Whether the service has registered to core
     */
    private boolean m_registeredToCore = false;
    /**
     * HermesInterface
     */
    private HermesInterface m_hermesInterface;
    
    /**
     * onStartCommand calls this before bootService, so getInstance already returns this service
     * while the managers are being constructed.
     */
    protected static void create(RemoteExtensionService inst)
	{
    	instance = inst;
	}
    
    /**
     * Null until the first onStartCommand runs create, and again once the service is destroyed.
     */
    public static RemoteExtensionService getInstance()
    {
    	if( instance == null )
    		return null;
    	
    	return instance;
    }
    
    /**
     * onCreate
     */
    public void onCreate()
    {
    	super.onCreate();
    }
    
    /**
     * Binder
     */
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Initializes all managers
     */
    private void bootService()
    {
    	m_preferences = new Preferences(this);
        m_hermesInterface = new HermesInterface( this );
    	// onDestroy cancels this timer, and getTimer hands the same object to other code.
    	m_timer = new Timer();
    	m_stateMgr = new StateMgr( this );
        m_connectionMgr = new ConnectionMgr( this );
        m_oauthMgr = new OAuthMgr( this );
    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent i, int flags, int id)
    {
        // Only a start that finds no instance (the first, or the first after a destroy) boots the
        // managers. Later start commands reuse the existing ones.
        if( getInstance() == null )
        {
        	create( this );
            bootService();
        }
        
        // A null intent, which a sticky restart can deliver, or any other action only gets the
        // boot above.
        if( i != null && i.getAction() != null && i.getAction().equalsIgnoreCase( "com.melritia.RemoteExtension.HERMES_STARTED" ))
        {
            // Once registered, a repeated HERMES_STARTED only announces readiness again, through
            // the broadcast and ApplicationReadyEvent, with no second registration.
            if( m_registeredToCore )
            {
                Intent runAppIntent = new Intent();
                runAppIntent.setAction( this.getString(R.string.application_ready) );
                this.sendBroadcast( runAppIntent );

                RemoteCoreService.getInstance().getEventBus().post( new ApplicationReadyEvent() );
            }
            else
            {
                // Core is not running: start it and return with m_registeredToCore still false, so
                // registration waits for a later HERMES_STARTED start that finds core's instance.
                if(RemoteCoreService.getInstance() == null)
                {
                	Intent intent = new Intent(this, RemoteCoreService.class);
                    startService( intent );
                	return Service.START_STICKY;
                }
            	
            	// This flag also tells onDestroy that the bus registrations below exist and must
            	// be removed.
            	m_registeredToCore = true;

                // Runs before the managers register. OAuthMgr.registerToCore joins the Hermes bus
                // only if Hermes.getEventBus() is non-null at that moment.
                m_hermesInterface.initHermes();

                getStateMgr().registerToCore();
                getConnectionMgr().registerToCore();
                getOAuthMgr().registerToCore();

                // The core bus delivers the @Subscribe diagnostics handler, and SyncActionBus
                // delivers the @Action text handler.
                RemoteCoreService.getInstance().getEventBus().register( this );
                SyncActionBus.getDefault().register( this );

                ConnectionHelper.reconnect();

                Intent runAppIntent = new Intent();
                runAppIntent.setAction( this.getString(R.string.application_ready) );
                this.sendBroadcast( runAppIntent );

                RemoteCoreService.getInstance().getEventBus().post( new ApplicationReadyEvent() );
            }
        }

        // START_STICKY asks the system to restart the service after it is killed, normally with a
        // null intent.
        return Service.START_STICKY;
    }

    /**
     * Stops the timer and leaves the buses, so that the destroyed service and its managers answer
     * nothing more and a new service object boots its own.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // With the instance cleared, the next onStartCommand on a new service object boots fresh
        // managers.
        instance = null;
        m_timer.cancel();
        SyncActionBus.getDefault().unregister( m_connectionMgr );
        // The core and Hermes buses were joined only on the registration path, so they are left
        // only when that path ran.
        if( m_registeredToCore )
        {
            SyncActionBus.getDefault().unregister( this );
            RemoteCoreService.getInstance().getEventBus().unregister( this );
            RemoteCoreService.getInstance().getEventBus().unregister( m_stateMgr );
            RemoteCoreService.getInstance().getEventBus().unregister( m_connectionMgr );
            RemoteCoreService.getInstance().getEventBus().unregister( m_oauthMgr );
            if( Hermes.getEventBus() != null )
                Hermes.getEventBus().unregister( m_oauthMgr );
        }
    }

    /**
     * Runs on the posting thread. Each type opens an alert only when its check fails. Example:
     * "authentication" with the server Online but the device not Authenticated shows the cloud
     * platform alert. An unknown type does nothing.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGetDiagnosticDetailsAction( GetDiagnosticDetailsAction action)
    {
        if( action.m_type.equalsIgnoreCase("internet") )
        {
            if( !Online.isOnline( action.m_activity ))
                AlertsDialog.displayNetworkAlert( action.m_activity, null );
        }
        if (action.m_type.equalsIgnoreCase("gcm"))
        {
            if (Hermes.getGcmStatus() == GcmStatus.Ok)
                return;

            AlertsDialog.displayGcmAlert(action.m_activity, null);
        }
        // Both "server" and "authentication" test the server and device auth statuses together, so
        // either item shows the same alert.
        if( action.m_type.equalsIgnoreCase("server") || action.m_type.equalsIgnoreCase("authentication"))
        {
            ServerStatus serverStatus = Hermes.getServerStatus();
            DeviceAuthStatus deviceAuthStatus = Hermes.getDeviceAuthStatus();
        	if(serverStatus == ServerStatus.Online && deviceAuthStatus == DeviceAuthStatus.Authenticated)
        		return;
            AlertsDialog.displayCloudPlatformAlert( action.m_activity, null );
        }
        if( action.m_type.equalsIgnoreCase("computer") )
        {
            if (Hermes.getClientStatus() == HermesProtocol.HGenericStatus.StatusSuccess)
                return;

            AlertsDialog.displayClientAlert(action.m_activity, null);

        }
    }

    /**
     * Fills action.m_text in place for the caller to read after dispatch. An unknown type leaves
     * the text unchanged.
     */
    @Action
    public void onGetDiagnosticTextSyncAction(GetDiagnosticTextSyncAction action)
    {
        if(action.m_diagnosticItem.m_type.equalsIgnoreCase("internet"))
        {
            // m_originalValue must hold the type that matches m_type, for example a Boolean for
            // "internet", or the cast throws ClassCastException.
            action.m_text = DiagnosticText.getInternetStatusText(action.m_context, (Boolean)action.m_diagnosticItem.m_originalValue);
        }
        else if (action.m_diagnosticItem.m_type.equalsIgnoreCase("gcm"))
        {
            action.m_text = DiagnosticText.getGcmStatusText(action.m_context, (GcmStatus)action.m_diagnosticItem.m_originalValue);
        }
        else if (action.m_diagnosticItem.m_type.equalsIgnoreCase("server"))
        {
            action.m_text = DiagnosticText.getServerStatusText(action.m_context, (ServerStatus)action.m_diagnosticItem.m_originalValue);
        }
        else if (action.m_diagnosticItem.m_type.equalsIgnoreCase("authentication"))
        {
            action.m_text = DiagnosticText.getAuthenticationStatusText(action.m_context, (DeviceAuthStatus)action.m_diagnosticItem.m_originalValue);
        }
        else if (action.m_diagnosticItem.m_type.equalsIgnoreCase("computer"))
        {
            action.m_text = DiagnosticText.getComputerStatusText(action.m_context, (HermesProtocol.HGenericStatus)action.m_diagnosticItem.m_originalValue);
        }
    }

    /**
     * These getters return null until bootService runs in the first onStartCommand.
     */
    public Preferences getPreferences()
    {
    	return m_preferences;
    }

    public HermesInterface getHermesInterface()
    {
        return m_hermesInterface;
    }

    public Timer getTimer()
    {
    	return m_timer;
    }

    public StateMgr getStateMgr()
    {
        return m_stateMgr;
    }

    public ConnectionMgr getConnectionMgr()
    {
        return m_connectionMgr;
    }

    public OAuthMgr getOAuthMgr()
    {
        return m_oauthMgr;
    }

    /**
     * Every bind gets the same LocalBinder created with the service.
     */
    public IBinder onBind(Intent arg0)
    {
        return mBinder;
    }
}

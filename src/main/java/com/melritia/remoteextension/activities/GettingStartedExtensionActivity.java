/*
 * Shows a setup checklist of four rows (internet access, Google account, push messages, cloud
 * platform) and only lets the Next button open GettingStartedScanActivity once every row passes.
 * checkCompatibility rebuilds all four rows and a summary line, and sets two flags that the Next
 * button and a delayed recheck read. It runs when the core is ready, on resume, on each
 * connectivity broadcast, on several Hermes event-bus events, after an alert dialog for a failing
 * row is dismissed, and once more 11 seconds after creation. The Hermes event-bus subscription and
 * the connectivity receiver are registered in onResume and removed in onPause.
 */
package com.melritia.remoteextension.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melritia.Hermes.Events.DeviceAuthUpdateEvent;
import com.melritia.Hermes.Events.DeviceAuthenticatedToServerEvent;
import com.melritia.Hermes.Events.DeviceLastAuthTimeChangedEvent;
import com.melritia.Hermes.Events.GCMStatusUpdateEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateToServerEvent;
import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.tools.Online;
import com.melritia.remotecore.RemoteCoreActivity;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.events.InterstitialAdReadyEvent;
import com.melritia.remoteextension.R;
import com.melritia.remoteextension.tools.AlertsDialog;
import com.melritia.remoteextension.tools.GoogleAccount;
import com.melritia.remoteui.tools.CroutonStyles;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Both flags are rewritten at the start of every checkCompatibility call and are read by the Next
 * button and the delayed recheck.
 */
public class GettingStartedExtensionActivity extends RemoteCoreActivity {
    private Button                              m_nextButton;

    private TextView                            m_internetAccessTextView;
    private TextView                            m_googleAccountTextView;
    private TextView                            m_pushMessagesTextView;
    private TextView                            m_cloudPlatformTextView;
    private TextView                            m_statusTextView;

    private BroadcastReceiver                   m_receiver;
    /**
     * Cleared whenever a row shows a blocking failure; a row still at Unknown does not clear it.
     */
    private boolean                             m_readyToContinue                     = false;
    /**
     * Set when the push or cloud status string matches the "unknown" resource, meaning a result is
     * still pending rather than failed.
     */
    private boolean                             m_hasUnknownStatus                    = false;
    /**
     * Set to true when checkCompatibility returns early because HermesService has no instance.
     */
    private boolean                             m_compatibilityCheckCalledTooEarly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getting_started_extension_activity);

        m_nextButton                = (Button) findViewById(R.id.nextButton);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing needs a fully passing check. For example, with internet and account
                // fine but push still Unknown, m_hasUnknownStatus is true, so the alert is shown
                // and a new check with both tests starts instead of navigating.
                if(!m_readyToContinue || m_hasUnknownStatus) {
                    Crouton.makeText(GettingStartedExtensionActivity.this, getString(R.string.fix_issue_first), CroutonStyles.ALERT).show();
                    checkCompatibility(true, true);
                } else {
                    Intent it = new Intent();
                    it.setClass(GettingStartedExtensionActivity.this, GettingStartedScanActivity.class);
                    startActivity(it);
                }
            }
        });

        m_internetAccessTextView    = (TextView) findViewById(R.id.internetAccessTextView);
        m_googleAccountTextView     = (TextView) findViewById(R.id.googleAccountTextView);
        m_pushMessagesTextView      = (TextView) findViewById(R.id.pushMessagesTextView);
        m_cloudPlatformTextView     = (TextView) findViewById(R.id.cloudPlatformTextView);
        m_statusTextView            = (TextView) findViewById(R.id.statusTextView);

        m_internetAccessTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row only reacts while offline; when online, tapping it does nothing.
                if(!Online.isOnline(GettingStartedExtensionActivity.this)) {
                    AlertsDialog.displayNetworkAlert(GettingStartedExtensionActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog re-runs the full check, so the row reflects
                            // whatever the user changed.
                            checkCompatibility(true, true);
                        }
                    });
                }
            }
        });

        m_googleAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the internet row, the dialog only appears when the account is missing,
                // and its dismissal triggers a fresh check.
                if(!GoogleAccount.hasGoogleAccount(GettingStartedExtensionActivity.this)) {
                    AlertsDialog.displayGoogleAccountAlert(GettingStartedExtensionActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            checkCompatibility(true, true);
                        }
                    });
                }
            }
        });

        m_pushMessagesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status getters are only read once Hermes reports ready; before that a tap is
                // ignored.
                if(!Hermes.isReady()) {
                    return;
                }

                GcmStatus gcmStatus = Hermes.getGcmStatus();

                // Any push status other than Ok, including Unknown, opens the push alert.
                if(gcmStatus != GcmStatus.Ok) {
                    AlertsDialog.displayGcmAlert(GettingStartedExtensionActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            checkCompatibility(true, true);
                        }
                    });
                }
            }
        });

        m_cloudPlatformTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Hermes.isReady()) {
                    return;
                }

                ServerStatus serverStatus               = Hermes.getServerStatus();
                DeviceAuthStatus deviceAuthStatus       = Hermes.getDeviceAuthStatus();

                // The dialog appears if the server is not Online, or if it is Online but the
                // device is not Authenticated.
                if((serverStatus != ServerStatus.Online) || (deviceAuthStatus != DeviceAuthStatus.Authenticated)) {
                    AlertsDialog.displayCloudPlatformAlert(GettingStartedExtensionActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Only device authentication is re-tested after this dialog; the push
                            // test is not restarted.
                            checkCompatibility(false, true);
                        }
                    });
                }
            }
        });

        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit tells the core service to exit when it exists, then brings up the home
                // screen, returns result 1 and finishes. The back key below does the same.
                if(RemoteCoreService.getInstance() != null) {
                    RemoteCoreService.getInstance().getEventBus().post(new ExitAppSyncAction());
                }

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                setResult(1);
                finish();
            }
        });

        getSupportActionBar().hide();

        /* recheck once more after a delay */
        m_cloudPlatformTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread via the view's handler 11000 ms after creation. It skips
                // the check if the activity is finishing or the last check already passed with no
                // unknown rows.
                if(!isFinishing() && (!m_readyToContinue || m_hasUnknownStatus)) {
                    checkCompatibility(true, true);
                }
            }
        }, 11000);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRemoteCoreReady() {
        super.onRemoteCoreReady();

        try {
            // Registration and the first check wait until the core is ready, so they run only if
            // Hermes already has an event bus.
            EventBus eventBus = Hermes.getEventBus();

            if (eventBus != null) {
                eventBus.register(this);
                // Both tests are requested here so the push and cloud rows start collecting fresh
                // results as soon as the bus is available.
                checkCompatibility(true, true);
            }
        } catch(Exception ex) { }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The activity may already be registered from onRemoteCoreReady. greenrobot EventBus
            // throws when the same subscriber registers twice, and the empty catch absorbs that.
            EventBus eventBus = Hermes.getEventBus();

            if(eventBus!=null) {
                eventBus.register(this);
            }
        } catch(Exception ex) { }

        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // A new receiver is created on every resume and stored in the field, so onPause
        // unregisters the same instance that was registered here.
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkCompatibility(true, true);
            }
        };

        // CONNECTIVITY_ACTION is sticky, so registerReceiver returns the last broadcast and also
        // delivers it to the receiver, which then runs the check. A null return means nothing was
        // delivered.
        if (registerReceiver(m_receiver, connectionFilter) == null) {
            /* no sticky broadcast was delivered, so check right away */
            checkCompatibility(true, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unregistering pairs with the registration in onResume, so bus events stop updating
            // the views while the activity is paused.
            EventBus eventBus = Hermes.getEventBus();

            if(eventBus!=null) {
                eventBus.unregister(this);
            }
        } catch(Exception ex) { }

        // This must match the registerReceiver call in onResume, which always assigns m_receiver
        // before any pause.
        unregisterReceiver(m_receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes croutons queued for this activity so none is shown after it is destroyed.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the key release exits. The ACTION_DOWN half of the back key falls through
                // to the default dispatch.
                if (action == KeyEvent.ACTION_UP) {
                    if(RemoteCoreService.getInstance() != null) {
                        RemoteCoreService.getInstance().getEventBus().post(new ExitAppSyncAction());
                    }

                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    setResult(1);
                    finish();
                    return true;
                }
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Interstitial ad events are accepted but ignored on this screen.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInterstitialAdReadyEvent(InterstitialAdReadyEvent ev) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMStatusUpdateEvent(GCMStatusUpdateEvent ev) {
        // Event handlers only refresh the rows from the current Hermes status and do not start new
        // tests. The last-auth-time handler is the one exception, because it re-tests device
        // authentication.
        checkCompatibility(false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAuthUpdateEvent(DeviceAuthUpdateEvent ev) {
        checkCompatibility(false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAuthenticatedToServerEvent(DeviceAuthenticatedToServerEvent ev) {
        checkCompatibility(false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceLastAuthTimeChangedEvent(DeviceLastAuthTimeChangedEvent ev) {
        // A change in the last authentication time re-tests device authentication but leaves the
        // push test alone.
        checkCompatibility(false, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnableToAuthenticateToServerEvent(UnableToAuthenticateToServerEvent ev) {
        checkCompatibility(false, false);
    }

    /**
     * Resets both flags, fills the internet and account rows from local checks, and reads the
     * three Hermes statuses before starting any requested tests. For that reason, results of tests
     * started here only show up in a later call, usually one triggered by an event. Colors are
     * green for pass, amber for pending, ignored or not authenticated, and red for failure.
     */
    private void checkCompatibility(boolean testGcm, boolean testDeviceAuth) {
        /* we are good to go until proven otherwise */
        m_readyToContinue       = true;
        m_hasUnknownStatus      = false;

        // Returns before touching any view, leaving both flags at the reset values just above.
        if(HermesService.getInstance() == null) {
            m_compatibilityCheckCalledTooEarly = true;
            return;
        }

        // Underlines are cleared first so that, after this call, only rows that failed in this
        // pass end up underlined.
        m_internetAccessTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        m_googleAccountTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        m_pushMessagesTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        m_cloudPlatformTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

        /* the internet connection */
        if(!Online.isOnline(this)) {
            // When Hermes is set to ignore the online status, being offline is shown in amber as
            // "ignored" and does not block continuing.
            if (Hermes.ignoreOnlineStatus()) {
                m_internetAccessTextView.setText(R.string.ignored);
                m_internetAccessTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                m_internetAccessTextView.setTextColor(Color.parseColor("#ffc031"));
            } else {
                m_internetAccessTextView.setText(R.string.unavailable);
                m_internetAccessTextView.setPaintFlags(m_internetAccessTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                m_internetAccessTextView.setTextColor(Color.parseColor("#f03131"));
                m_readyToContinue = false;
            }
        } else {
            m_internetAccessTextView.setText(R.string.available);
            m_internetAccessTextView.setTextColor(Color.parseColor("#2acb2a"));
        }

        /* the google account status */
        if(!GoogleAccount.hasGoogleAccount(this)) {
            m_googleAccountTextView.setText(R.string.not_configured);
            m_googleAccountTextView.setTextColor(Color.parseColor("#f03131"));
            m_googleAccountTextView.setPaintFlags(m_googleAccountTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            m_readyToContinue = false;
        } else {
            m_googleAccountTextView.setText(R.string.configured);
            m_googleAccountTextView.setTextColor(Color.parseColor("#2acb2a"));
        }

        GcmStatus gcmStatus                = Hermes.getGcmStatus();
        ServerStatus serverStatus          = Hermes.getServerStatus();
        DeviceAuthStatus deviceAuthStatus  = Hermes.getDeviceAuthStatus();

        // Tests are started only after the statuses above have been read, so they do not change
        // what this call displays.
        if(testGcm) {
            Hermes.testGcm(false);
        }

        if(testDeviceAuth) {
            Hermes.testDeviceAuth();
        }

        /* the gcm status */
        String gcmStatusString;
        {
            // The default covers any enum value the switch does not list, so the row falls back to
            // "unknown".
            gcmStatusString = getString(R.string.unknown);

            switch (gcmStatus) {
                case Unknown: {
                    gcmStatusString = getString(R.string.unknown);
                }
                break;

                case Ok: {
                    gcmStatusString = getString(R.string.operational);
                }
                break;

                case NotRegistered: {
                    gcmStatusString = getString(R.string.not_registered);
                }
                break;

                case InvalidRegistration: {
                    gcmStatusString = getString(R.string.invalid_registration);
                }
                break;

                case NoConnection: {
                    gcmStatusString = getString(R.string.no_connection);
                }
                break;

                case NoSSL: {
                    gcmStatusString = getString(R.string.no_ssl);
                }
                break;

                case HttpError: {
                    gcmStatusString = getString(R.string.http_error);
                }
                break;

                case FormatError: {
                    gcmStatusString = getString(R.string.format_error);
                }
                break;

                case UnknownError: {
                    gcmStatusString = getString(R.string.unknown_error);
                }
                break;

                case UnknownHostError: {
                    gcmStatusString = getString(R.string.unknown_host);
                }
                break;

                case TimeoutError: {
                    gcmStatusString = getString(R.string.timeout);
                }
                break;

                case UnknownGcmErrorStatus: {
                    gcmStatusString = getString(R.string.unknown_push_error);
                }
                break;
            }
        }

        m_pushMessagesTextView.setText(gcmStatusString);

        // The color is chosen by comparing the displayed text with resource strings, not the enum.
        // Ok gives "operational" and green. Unknown gives amber and marks the check pending. Every
        // other value, such as NotRegistered, is red, underlined and blocking.
        if(gcmStatusString.equalsIgnoreCase(getString(R.string.operational))) {
            m_pushMessagesTextView.setTextColor(Color.parseColor("#2acb2a"));
        } else if(gcmStatusString.equalsIgnoreCase(getString(R.string.unknown))){
            m_hasUnknownStatus = true;
            m_pushMessagesTextView.setTextColor(Color.parseColor("#ffc031"));
        } else {
            m_pushMessagesTextView.setTextColor(Color.parseColor("#f03131"));
            m_pushMessagesTextView.setPaintFlags(m_pushMessagesTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            m_readyToContinue = false;
        }

        /* the Cloud platform status */
        String serverStatusString;
        {
            // Same fallback as the push row: an unlisted server status displays as "unknown".
            serverStatusString = getString(R.string.unknown);

            switch (serverStatus) {
                case Unknown: {
                    serverStatusString = getString(R.string.unknown);
                }
                break;

                case Online: {
                    serverStatusString = getString(R.string.online);
                }
                break;

                case NoConnection: {
                    serverStatusString = getString(R.string.no_connection);
                }
                break;

                case NoSSL: {
                    serverStatusString = getString(R.string.no_ssl);
                }
                break;

                case HttpError: {
                    serverStatusString = getString(R.string.http_error);
                }
                break;

                case ServerError: {
                    serverStatusString = getString(R.string.server_error);
                }
                break;

                case UnknownError: {
                    serverStatusString = getString(R.string.unknown_error);
                }
                break;

                case UnknownHostError: {
                    serverStatusString = getString(R.string.unknown_host);
                }
                break;

                case TimeoutError: {
                    serverStatusString = getString(R.string.timeout);
                }
                break;
            }
        }

        m_cloudPlatformTextView.setText(serverStatusString);

        // Once the server is Online, device authentication decides the result. Authenticated
        // replaces the text and stays green. NotAuthenticated turns amber, underlined and
        // blocking. Any other auth status stays amber with the "online" text and also blocks.
        if(serverStatusString.equalsIgnoreCase(getString(R.string.online))){
            m_cloudPlatformTextView.setTextColor(Color.parseColor("#2acb2a"));

            if(deviceAuthStatus == DeviceAuthStatus.Authenticated) {
                m_cloudPlatformTextView.setText(R.string.authenticated);
            } else if(deviceAuthStatus == DeviceAuthStatus.NotAuthenticated) {
                m_cloudPlatformTextView.setTextColor(Color.parseColor("#ffc031"));
                m_cloudPlatformTextView.setPaintFlags(m_cloudPlatformTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                m_cloudPlatformTextView.setText(R.string.not_authenticated);
                m_readyToContinue = false;
            } else {
                m_cloudPlatformTextView.setTextColor(Color.parseColor("#ffc031"));
                m_readyToContinue = false;
            }
        } else if(serverStatusString.equalsIgnoreCase(getString(R.string.unknown))){
            // An unknown server status is only pending: it keeps m_readyToContinue as it is and
            // makes the Next button trigger a recheck instead.
            m_hasUnknownStatus = true;
            m_cloudPlatformTextView.setTextColor(Color.parseColor("#ffc031"));
        } else {
            // Every other server status, such as a timeout or an HTTP error, is treated as a
            // failure and blocks continuing.
            m_cloudPlatformTextView.setPaintFlags(m_cloudPlatformTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            m_cloudPlatformTextView.setTextColor(Color.parseColor("#f03131"));
            m_readyToContinue = false;
        }

        // The summary line is hidden until the first full check reaches this point.
        m_statusTextView.setVisibility(View.VISIBLE);

        // Precedence is issues first, then pending, then good. For example, a missing account
        // together with an Unknown push status shows "issues detected", not "waiting for results".
        if(!m_readyToContinue) {
            m_statusTextView.setText(R.string.issues_detected);
            m_statusTextView.setTextColor(Color.parseColor("#f03131"));
        } else if(m_hasUnknownStatus) {
            m_statusTextView.setText(R.string.waiting_for_results);
            m_statusTextView.setTextColor(getResources().getColor(R.color.grey_text));
        } else {
            m_statusTextView.setText(R.string.good_to_go);
            m_statusTextView.setTextColor(Color.parseColor("#2acb2a"));
        }
    }
}

/*
 * Walks a user through pairing a computer by scanning a QR code, then confirming the pairing and a
 * first connection before allowing them onward. A scan result arrives in onActivityResult and goes
 * through ClientScanHandler, which reports the new client id. After that, Hermes client-update
 * events drive checkClientsScanned, which names the client, shows a connecting dialog and starts a
 * connection. The connect-success and connect-failure handlers close that loop. m_newClientId is
 * the shared pending-pairing state: the error handlers clear it, which silences the 5-second
 * fallback check and any later events. It is also saved across recreation.
 */
package com.melritia.remoteextension.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melritia.Hermes.Events.ClientUpdatedEvent;
import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.TestConnectionAction;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientConnectionFailedEvent;
import com.melritia.remotecore.events.InterstitialAdReadyEvent;
import com.melritia.remoteextension.R;
import com.melritia.remoteextension.dialogs.SetClientName;
import com.melritia.remoteextension.events.ClientErrorEvent;
import com.melritia.remoteextension.events.InvalidQRcodeEvent;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteextension.tools.ClientScanHandler;
import com.melritia.remoteextension.tools.Phrase;
import com.melritia.remoteextension.tools.Scanner;
import com.melritia.remoteui.RemoteUiBaseActivity;
import com.melritia.remoteui.tools.CroutonStyles;
import com.melritia.remoteui.tools.Help;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GettingStartedScanActivity extends RemoteUiBaseActivity
{
    /**
     * Starts the scan; its result comes back through onActivityResult.
     */
    private Button m_scanButton;
    private Button m_nextButton;
    private ScrollView m_scrollView;
    /**
     * Troubleshooting step, hidden when a new scan starts and shown again after any failed add,
     * authentication or connection.
     */
    private RelativeLayout m_thirdStepRelativeLayout;
    /**
     * Id of the client being paired, or null when nothing is pending. Every event handler compares
     * against it, so clearing it makes them ignore later results.
     */
    private String m_newClientId;
    /**
     * Shown, not cancelable, from the scan result until the client appears or the 5-second check
     * runs; dismissed in onPause so no dialog outlives the window.
     */
    private ProgressDialog m_addingComputerProgressDialog;
    /**
     * Shown while the first connection to the newly named client is in progress; dismissed by the
     * connect outcome handlers or in onDestroy.
     */
    private ProgressDialog m_connectingProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.getting_started_scan_activity);

        m_scrollView = (ScrollView) findViewById(R.id.stepsScrollView);
        // Hints that the page scrolls: half a second after layout, the view is scrolled to its
        // bottom over one second and then back to the top over another.
        m_scrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Pixels per elapsed millisecond; for example, a bottom of 2000 gives a step of 2,
                // so 400 ms into the timer the view is at y=800.
                final float step = m_scrollView.getBottom()/1000f;
                new CountDownTimer(1000, 20)
                {
                    public void onTick(long millisUntilFinished)
                    {
                        m_scrollView.scrollTo(0, (int)((1000-millisUntilFinished)*step));
                    }

                    public void onFinish()
                    {
                        new CountDownTimer(1000, 20)
                        {
                            public void onTick(long millisUntilFinished)
                            {
                                // The return pass uses the remaining time instead of the elapsed
                                // time, so it moves from the bottom back to 0.
                                m_scrollView.scrollTo(0, (int)((millisUntilFinished)*step));
                            }

                            public void onFinish()
                            {
                                // The last tick can land short of zero, so this snaps the view
                                // exactly to the top.
                                m_scrollView.scrollTo(0, 0);
                            }
                        }.start();
                    }
                }.start();
            }
        }, 500);

        m_scanButton = (Button) findViewById(R.id.scanButton);
        m_scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_thirdStepRelativeLayout.setVisibility(View.GONE);
                // Old clients are cleared so the scan result is the only known client;
                // checkClientsScanned then looks up just that one.
                Hermes.removeAllClients();
                Scanner.initiateScan(GettingStartedScanActivity.this);
            }
        });

        m_thirdStepRelativeLayout = (RelativeLayout) findViewById(R.id.thirdStepRelativeLayout);

        Button buttonHelp = (Button) findViewById(R.id.helpButton);
        buttonHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Help.showHelp(GettingStartedScanActivity.this);
            }
        });

        m_nextButton = (Button) findViewById(R.id.nextButton);
        m_nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moving on requires a running core service with at least one previously used
                // client; otherwise the user is told to synchronize first.
                if(RemoteCoreService.getInstance() == null ||
                        RemoteCoreService.getInstance().getPreferences().getLastClientId() == null)
                {
                    Crouton.makeText(
                            GettingStartedScanActivity.this, getString(R.string.synchronize_first),
                            CroutonStyles.ALERT).show();
                    return;
                }

                Class mainActivityClass = null;
                try
                {
                    // The target activity class name comes from a string resource; if it cannot be
                    // loaded, the click silently does nothing.
                    mainActivityClass = Class.forName(getString(com.melritia.remoteui.R.string.main_activity));
                }
                catch(Exception e)
                {
                    return;
                }

                // Avoids starting itself when this screen is configured as the main activity.
                if(getClass() == mainActivityClass)
                    return;

                Intent intent = new Intent();
                intent.setClass(GettingStartedScanActivity.this, mainActivityClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing main activity instance forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(RemoteCoreService.getInstance() != null)
                {
                    RemoteCoreService.getInstance().getEventBus().post(new ExitAppSyncAction());
                }

                // Bring the home screen so the user feels the app has exited normally
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Result code 1 tells a caller that started this screen for a result that the user
                // chose to exit.
                setResult(1);
                finish();
            }
        });

        // Restores a pairing in progress after recreation; onResume then rechecks it against the
        // current client list.
        if(savedInstanceState != null && savedInstanceState.containsKey(getString(R.string.instance_new_client_id)))
            m_newClientId = savedInstanceState.getString(getString(R.string.instance_new_client_id));

        getSupportActionBar().hide();

        TextView textView = (TextView) findViewById(R.id.FirstStepTextView);
        // Fills the extension_url placeholder in the first-step text with the extension address
        // from resources.
        textView.setText(Phrase.from(getString(R.string.first_step_details))
                               .put("extension_url", getString(R.string.extension_address))
                               .format());
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Catches a client update that arrived while the activity was not receiving events.
        checkClientsScanned(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        checkClientsScanned(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
            m_addingComputerProgressDialog.dismiss();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the name-dialog state held by SetClientName so a later screen can show that
        // dialog again.
        SetClientName.SetClientNameDialogClosed();
        if(m_connectingProgressDialog != null && m_connectingProgressDialog.isShowing())
            m_connectingProgressDialog.dismiss();
        Crouton.clearCroutonsForActivity(this);
        try
        {
            // Unregistering when not registered would throw, so any exception here is ignored.
            Hermes.getEventBus().unregister(this);
        }
        catch(Exception e){}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        try
        {
            // Make sure we are registered again to events
            Hermes.getEventBus().register(this);
        }
        catch(Exception e){}

        // The 5-second fallback below needs the extension service's timer, so nothing is attempted
        // without that service.
        if(RemoteExtensionService.getInstance() == null)
        {
            Crouton.makeText(this, getString(R.string.unable_to_add_computer), CroutonStyles.ALERT).show();
            return;
        }

        m_addingComputerProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.adding_computer), true, false);

        String scanData = Scanner.getResultData(this, requestCode, resultCode, intent);

        // The callback may run off the UI thread, which is why all dialog and view work inside it
        // is posted with runOnUiThread.
        ClientScanHandler.handleClientScan(scanData, new ClientScanHandler.ClientScanCallback()
        {
            @Override
            public void onClientScanHandled(String clientId)
            {
                m_newClientId = clientId;

                // A null id means the scan produced no usable client; only the progress dialog is
                // closed, because any message is left to other events.
                if(m_newClientId == null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isFinishing())
                                return;

                            m_addingComputerProgressDialog.dismiss();
                        }
                    });
                    return;
                }

                // In case we don't get any ClientErrorEvent, assume error if no client added after 5 seconds
                RemoteExtensionService.getInstance().getTimer().schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The timer can fire after the activity has closed, so UI updates
                                // are skipped then.
                                if(isFinishing())
                                    return;

                                if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
                                    m_addingComputerProgressDialog.dismiss();

                                // Null here means an invalid-QR or authentication error already
                                // handled the failure during the 5 seconds, so no second alert is
                                // shown.
                                if(m_newClientId == null)
                                    return;

                                // An unknown client at this point means pairing never completed,
                                // so the failure and the troubleshooting step are shown and the
                                // page scrolls down to reveal them.
                                if(Hermes.getClient(m_newClientId) == null)
                                {
                                    Crouton.makeText(
                                            GettingStartedScanActivity.this,
                                            getString(R.string.unable_to_add_computer),
                                            CroutonStyles.ALERT).show();
                                    m_thirdStepRelativeLayout.setVisibility(View.VISIBLE);

                                    m_scrollView.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Same one-second downward scroll as in onCreate,
                                            // without the return pass, so the revealed step stays
                                            // on screen.
                                            final float step = m_scrollView.getBottom()/1000f;
                                            new CountDownTimer(1000, 20)
                                            {
                                                public void onTick(long millisUntilFinished)
                                                {
                                                    m_scrollView.scrollTo(0, (int)((1000-millisUntilFinished)*step));
                                                }

                                                public void onFinish()
                                                {
                                                }
                                            }.start();
                                        }
                                    }, 500);
                                }
                            }
                        });
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending id is saved; onCreate reads it back under the same key.
        if(m_newClientId != null)
            savedInstanceState.putString(getString(R.string.instance_new_client_id), m_newClientId);
    }

    /**
     * A bad code ends the pending pairing: the dialog closes and clearing the id stops the timer
     * and event handlers from acting on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvalidQRcodeEvent(InvalidQRcodeEvent invalidQRcodeEvent)
    {
        if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
            m_addingComputerProgressDialog.dismiss();
        m_newClientId = null;
        Crouton.makeText(this, getString(R.string.invalid_qr_code), CroutonStyles.ALERT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientUpdatedEvent(ClientUpdatedEvent clientUpdatedEvent)
    {
        checkClientsScanned(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientErrorEvent(ClientErrorEvent clientErrorEvent)
    {
        // The status list holds the failure code first and a detail value second; size >= 2 guards
        // the get(1) used in the message.
        if(clientErrorEvent.m_status != null &&
                clientErrorEvent.m_status.size() >= 2 &&
                clientErrorEvent.m_status.get(0) == HermesProtocol.HGenericStatus.StatusAuthenticateClientFailed)
        {
            // Clearing the pending id makes the 5-second check return silently, so only this
            // message is shown.
            m_newClientId = null;
            Crouton.makeText(this, getString(R.string.unable_to_authenticate_client) +
                    " " + String.valueOf(clientErrorEvent.m_status.get(1)),
                    CroutonStyles.ALERT).show();

            // Asks the core to recheck connectivity after the failed authentication.
            RemoteCoreService.getInstance().getEventBus().post(new TestConnectionAction());
            m_thirdStepRelativeLayout.setVisibility(View.VISIBLE);

            return;
        }
    }

    /**
     * Finishes a pairing once Hermes knows the client: it must exist, match the pending id
     * ignoring case, and have a non-zero last-auth time. An empty name marks a client not yet
     * handled. Setting the default name means later update events for the same client skip the
     * naming and connecting block.
     */
    private void checkClientsScanned(boolean fromClientUpdate)
    {
        if(m_newClientId == null)
            return;

        HermesAndroid.Client client = Hermes.getClient(m_newClientId);

        // The adding dialog is closed as soon as a pairing is pending, even if the client is not
        // ready yet; the early return below can therefore leave no dialog visible.
        if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
            m_addingComputerProgressDialog.dismiss();

        if(client == null ||
           client.getUniqueId().equalsIgnoreCase(m_newClientId) == false ||
           client.getLastAuthTime() == 0)
        {
             return;
        }

        if(client.getName() == null || client.getName().length() == 0)
        {
            Hermes.setClientName(m_newClientId, getString(R.string.my_computer));

            // UI feedback is skipped while finishing, but the name and connection are still
            // applied.
            if(!isFinishing())
            {
                Crouton.makeText(GettingStartedScanActivity.this,
                        getString(R.string.computer_added), CroutonStyles.CONFIRM).show();

                try
                {
                    // Show client connect dialog
                    if (m_connectingProgressDialog != null && m_connectingProgressDialog.isShowing())
                        m_connectingProgressDialog.dismiss();
                    // Any connecting dialog still open is closed first, so a repeated update
                    // leaves only one on screen; exceptions from showing it are caught and
                    // printed.
                    m_connectingProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                            getString(R.string.connecting), true, false);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            ConnectionHelper.connect(m_newClientId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientConnectedEvent(ClientConnectedEvent clientConnectedEvent)
    {
        // equalsIgnoreCase(null) is false, so events arrive ignored when no pairing is pending, as
        // they do for other clients.
        if(clientConnectedEvent.m_uniqueId.equalsIgnoreCase(m_newClientId) == false)
            return;

        if(m_connectingProgressDialog != null && m_connectingProgressDialog.isShowing())
            m_connectingProgressDialog.dismiss();

        RemoteCoreService.getInstance().getEventBus().post(new TestConnectionAction());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientConnectionFailedEvent(ClientConnectionFailedEvent clientConnectionFailedEvent)
    {
        if(clientConnectionFailedEvent.m_uniqueId.equalsIgnoreCase(m_newClientId) == false)
            return;

        if(m_connectingProgressDialog != null && m_connectingProgressDialog.isShowing())
            m_connectingProgressDialog.dismiss();

        Crouton.makeText(this, getString(R.string.connection_failed),
                CroutonStyles.ALERT).show();

        // Triggers the same connectivity recheck as a successful connect, then reveals and scrolls
        // to the troubleshooting step.
        RemoteCoreService.getInstance().getEventBus().post(new TestConnectionAction());

        m_thirdStepRelativeLayout.setVisibility(View.VISIBLE);
        m_scrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                final float step = m_scrollView.getBottom()/1000f;
                new CountDownTimer(1000, 20)
                {
                    public void onTick(long millisUntilFinished)
                    {
                        m_scrollView.scrollTo(0, (int)((1000-millisUntilFinished)*step));
                    }

                    public void onFinish()
                    {
                    }
                }.start();
            }
        }, 500);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInterstitialAdReadyEvent(InterstitialAdReadyEvent interstitialAdReadyEvent){}
}

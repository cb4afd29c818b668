/*
 * Adds a computer from a QR scan as a short-lived screen: it starts the scanner at once, passes
 * the result to ClientScanHandler and closes itself when the outcome is known. Failures are not
 * shown here but posted as DisplayErrorMsgAction on the core event bus before finishing. The
 * exception is an authentication error, which is shown locally and finishes only after its message
 * is removed. Success goes through checkClientScanned, triggered by resume or client updates. It
 * asks the user for a name, then connects and announces the updated client list. m_newClientId
 * holds the pending client, and clearing it stops the 5-second fallback from acting.
 */
package com.melritia.remoteextension.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.melritia.Hermes.Events.ClientUpdatedEvent;
import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreActivity;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.DisplayErrorMsgAction;
import com.melritia.remotecore.events.ClientListUpdatedEvent;
import com.melritia.remoteextension.R;
import com.melritia.remoteextension.dialogs.SetClientName;
import com.melritia.remoteextension.events.ClientErrorEvent;
import com.melritia.remoteextension.events.InvalidQRcodeEvent;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteextension.tools.ClientScanHandler;
import com.melritia.remoteextension.tools.Scanner;
import com.melritia.remoteui.tools.CroutonStyles;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;

import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanActivity extends RemoteCoreActivity
{
    /**
     * Not cancelable; shown from the scan result until the client appears, a failure occurs or the
     * activity pauses.
     */
    private ProgressDialog m_addingComputerProgressDialog;
    /**
     * Pending client id from the scan, or null once a failure has been handled.
     */
    private String m_newClientId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        // The scan starts immediately; its result arrives in onActivityResult.
        Scanner.initiateScan(this);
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
        checkClientScanned();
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
        // Resets the name-dialog state in SetClientName so another screen can open it later.
        SetClientName.SetClientNameDialogClosed();
        Crouton.clearCroutonsForActivity(this);
        try
        {
            Hermes.getEventBus().unregister(this);
        }
        catch(Exception e)
        {
        }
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
        catch(Exception e)
        {
        }

        // The fallback check below schedules on the service timer, so a missing service or timer
        // is treated as a failed scan.
        if(RemoteExtensionService.getInstance() == null ||
           RemoteExtensionService.getInstance().getTimer() == null)
        {
            RemoteCoreService.getInstance().getEventBus().post(
                    new DisplayErrorMsgAction(getString(R.string.error_during_scan)));
            finish();
            return;
        }

        m_addingComputerProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.adding_computer), true, false);

        String scanData = Scanner.getResultData(this, requestCode, resultCode, intent);

        ClientScanHandler.handleClientScan(scanData, new ClientScanHandler.ClientScanCallback()
        {
            @Override
            public void onClientScanHandled(String clientId)
            {
                m_newClientId = clientId;

                // A null id means the scan yielded no client; the error is posted and the screen
                // closes on the UI thread, since the callback may run elsewhere.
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
                            RemoteCoreService.getInstance().getEventBus().post(
                                    new DisplayErrorMsgAction(getString(R.string.unable_to_add_computer)));
                            finish();
                        }
                    });
                    return;
                }

                // Fallback: if no client has appeared after 5 seconds and no other handler has
                // cleared the id, the add is reported as failed.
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
                                if(isFinishing())
                                    return;

                                if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
                                    m_addingComputerProgressDialog.dismiss();

                                // A cleared id means an invalid-QR or authentication error already
                                // reported the failure and closed the screen.
                                if(m_newClientId == null)
                                    return;

                                if(Hermes.getClient(m_newClientId) == null)
                                {
                                    RemoteCoreService.getInstance().getEventBus().post(
                                            new DisplayErrorMsgAction(getString(R.string.unable_to_add_computer)));
                                    finish();
                                }
                            }
                        });
                    }
                }, 5000);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvalidQRcodeEvent(InvalidQRcodeEvent invalidQRcodeEvent)
    {
        if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
            m_addingComputerProgressDialog.dismiss();

        m_newClientId = null;

        RemoteCoreService.getInstance().getEventBus().post(
                new DisplayErrorMsgAction(getString(R.string.invalid_qr_code)));

        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientErrorEvent(ClientErrorEvent clientErrorEvent)
    {
        if(clientErrorEvent.m_status != null &&
                clientErrorEvent.m_status.size() >= 2 &&
                clientErrorEvent.m_status.get(0) == HermesProtocol.HGenericStatus.StatusAuthenticateClientFailed)
        {
            if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
                m_addingComputerProgressDialog.dismiss();

            m_newClientId = null;
            // The message includes the second status element, which the size >= 2 check guarantees
            // exists.
            Crouton crouton = Crouton.makeText(this,
                    getString(R.string.unable_to_authenticate_client) +
                            " " + String.valueOf(clientErrorEvent.m_status.get(1)),
                    CroutonStyles.ALERT);
            crouton.setLifecycleCallback(new LifecycleCallback()
            {
                @Override
                public void onDisplayed()
                {
                }

                @Override
                public void onRemoved()
                {
                    // Closing when the message disappears keeps the alert visible for its full
                    // duration instead of closing the screen at once.
                    finish();
                }
            });
            crouton.show();
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientUpdatedEvent(ClientUpdatedEvent clientUpdatedEvent)
    {
        checkClientScanned();
    }

    /**
     * Reacts once the scanned client is known to Hermes. An empty name means it still needs
     * naming: normally the name dialog decides, but if the activity is already finishing the
     * default name is set and the connection starts directly. A client that already has a name
     * just closes the screen.
     */
    private void checkClientScanned()
    {
        if(m_newClientId == null)
            return;

        HermesAndroid.Client client = Hermes.getClient(m_newClientId);
        if(client == null)
            return;

        if(client.getName() == null || client.getName().length() == 0)
        {
            if(m_addingComputerProgressDialog != null && m_addingComputerProgressDialog.isShowing())
                m_addingComputerProgressDialog.dismiss();

            Crouton.makeText(ScanActivity.this,
                getString(R.string.client_added),
                CroutonStyles.CONFIRM).show();

            // A dialog cannot be shown on a finishing activity, so naming, connecting and the
            // list-update notice happen without it.
            if(isFinishing())
            {
                Hermes.setClientName(m_newClientId, getString(R.string.my_computer));
                ConnectionHelper.connect(m_newClientId);
                if(RemoteCoreService.getInstance() != null)
                    RemoteCoreService.getInstance().getEventBus().post(new ClientListUpdatedEvent());
                return;
            }

            // The callback runs after the dialog closes and re-reads the client, because it may
            // have been removed or renamed in the meantime.
            SetClientName.SetClientNameDialog(this, client, new IAsynchronousCallback()
            {
                @Override
                public void callback()
                {
                    HermesAndroid.Client client = Hermes.getClient(m_newClientId);
                    if(client == null)
                    {
                        ScanActivity.this.finish();
                        return;
                    }

                    if(client.getName() == null || client.getName().length() == 0)
                    {
                        // No name was entered, use the default one
                        Hermes.setClientName(m_newClientId, getString(R.string.my_computer));
                    }

                    ConnectionHelper.connect(m_newClientId);
                    if(RemoteCoreService.getInstance() != null)
                        RemoteCoreService.getInstance().getEventBus().post(new ClientListUpdatedEvent());
                    ScanActivity.this.finish();
                }
            });

            return;
        }

        // A client that already has a name is treated as done, so the screen closes without
        // connecting.
        finish();
    }
}

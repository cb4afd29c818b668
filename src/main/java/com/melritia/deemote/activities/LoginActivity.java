/*
 * Runs the Deezer sign-in flow. On first use it asks the user to confirm and then opens the Deezer
 * authorization dialog. Later launches restore the saved session and, if it is still valid, offer
 * to reconnect or close. connectToDeezer raises mConnectingToDeezer and each DialogHandler
 * callback lowers it, so onPause logs out only while an authorization is pending. On success the
 * handler saves the session, resets the application's Deezer requests, announces the
 * authentication, records the login-done preference and finishes.
 */
package com.melritia.deemote.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.SessionStore;
import com.deezer.sdk.network.connect.event.DialogError;
import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.event.DeezerError;
import com.melritia.deemote.Deemote;
import com.melritia.deemote.DeemoteGlobals;
import com.melritia.deemote.R;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.LookupUserAction;
import com.melritia.remotecore.events.UserAuthenticatedEvent;
import com.melritia.remotecore.events.UserAuthenticationResetEvent;
import com.melritia.remotecore.events.UserDetailsReceivedEvent;
import com.melritia.remoteui.tools.CroutonStyles;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class LoginActivity extends Activity {
    /**
     * Created in onCreate from the app id resource, then shared by session restore, authorize,
     * logout and session save.
     */
    private DeezerConnect m_deezerConnect;
    /**
     * One handler instance serves every authorize call, including the retry and the reconnect.
     */
    private DialogHandler m_dialogHandler= new DialogHandler();
    /**
     * Allows a single retry after a DialogError with code -10; cleared on that retry and never set
     * back for this instance.
     */
    private boolean m_firstTry = true;

    // used to check if the user is in deezer signin page because if so, a log out must be done to end the deezer session
    private boolean mConnectingToDeezer = false;

    /**
     * Scopes requested on every authorization attempt.
     */
    protected static final String[] PERMISSIONS = new String[] { "basic_access",
            "manage_library", "delete_library", "listening_history", "manage_community","offline_access" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Check if user is logged in with deezer
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a fresh install takes the confirmation prompt; only
        // DialogHandler.onComplete sets it to true.
        boolean deezerLoginDone = preferences.getBoolean(getString(R.string.preferences_deezer_login_done), false);

        // Init Deezer connector with given Application ID
        m_deezerConnect = new DeezerConnect(getString(R.string.deezer_app_id));
        SessionStore sessionStore = new SessionStore();

        if(!deezerLoginDone) {
            // Ask user to log to deezer
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.deezer_authentication);

            alertDialogBuilder.setMessage(R.string.enter_deezer_credentials);
            // OK starts the authorization dialog right after dismissing the prompt.
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    connectToDeezer(m_dialogHandler);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LoginActivity.this.finish();
                }
            });
            // Covers dismissal without a button, so backing out of the prompt also ends the
            // activity.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoginActivity.this.finish();
                }
            });
            alertDialogBuilder.show();
        } else {
            // Try to log with previously saved credentials
            if (sessionStore.restore(m_deezerConnect, this) && m_deezerConnect.isSessionValid()) {
                // Already logged with valid credentials

                ((Deemote)getApplication()).getDeezerRequests().resetDeezerConnect();
                // Posts a details event carrying null to the core event bus before asking the user
                // whether to reconnect.
                RemoteCoreService.getInstance().getEventBus().post(new UserDetailsReceivedEvent(null));
                displayResetConnectionDialog();

            } else {
                // Saved credentials are invalid, login again
                connectToDeezer(m_dialogHandler);
            }
        }
    }

    /**
     * Shown when a valid session already exists: reconnect throws it away and authorizes again,
     * cancel closes the activity.
     */
    private void displayResetConnectionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.deezer_connection);

        alertDialogBuilder.setMessage(R.string.already_authenticated_to_deezer);
        alertDialogBuilder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Drops the saved session and logs the connector out first, then tells the core
                // the authentication was reset, and only then starts a fresh authorization.
                new SessionStore().clear(LoginActivity.this);
                m_deezerConnect.logout(LoginActivity.this);

                RemoteCoreService.getInstance().getEventBus().post(new UserAuthenticationResetEvent());

                connectToDeezer(m_dialogHandler);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginActivity.this.finish();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Leaving the activity while the authorization dialog is pending logs the connector out; the
     * flag itself is not cleared here.
     */
    public void onPause() {
        super.onPause();
        if(mConnectingToDeezer) {
            m_deezerConnect.logout(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any croutons still queued for this activity, including the ones shown by the
        // handler just before finish.
        Crouton.clearCroutonsForActivity(this);
    }

    private void connectToDeezer(DialogListener dialogHandler) {
        // Set before authorize so that a pause during the dialog triggers the logout in onPause.
        mConnectingToDeezer = true;
        m_deezerConnect.authorize(this, PERMISSIONS, dialogHandler);
    }


    /**
     * Receives the outcome of each authorize call and decides whether to finish, report or retry.
     */
    private class DialogHandler implements DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // Cleared first because finish leads to onPause, which would otherwise log out the
            // session that was just created.
            mConnectingToDeezer = false;
            SessionStore session = new SessionStore();
            session.save(m_deezerConnect, LoginActivity.this);
            ((Deemote)getApplication()).getDeezerRequests().resetDeezerConnect();
            SyncActionBus.getDefault().call(new UserAuthenticatedEvent());
            RemoteCoreService.getInstance().getEventBus().post(new LookupUserAction());
            // Marks the login as done so the next onCreate restores the session instead of
            // prompting; commit writes it synchronously.
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
            preferences.putBoolean(getString(R.string.preferences_deezer_login_done), true);
            preferences.commit();

            Crouton.makeText(LoginActivity.this, R.string.authentication_success, CroutonStyles.CONFIRM).show();
            LoginActivity.this.finish();
        }

        @Override
        public void onCancel() {
            mConnectingToDeezer = false;
            Crouton.makeText(LoginActivity.this, R.string.login_cancelled, CroutonStyles.ALERT).show();
            LoginActivity.this.finish();
        }

        @Override
        public void onException(Exception e) {
            mConnectingToDeezer = false;
            // Deezer errors are reported, logged and end the activity.
            if(e instanceof DeezerError) {
                Crouton.makeText(LoginActivity.this, R.string.deezer_error_during_login, CroutonStyles.ALERT).show();
                Log.e(DeemoteGlobals.TAG, "DialogError error during login", e);
                LoginActivity.this.finish();
            } else if(e instanceof DialogError) {
                // The first DialogError with code -10 retries with the same handler; a second one,
                // or any other code, falls to the error branch.
                if(((DialogError) e).getErrorCode() == -10 && m_firstTry ) {
                    // retry authentication once
                    m_firstTry = false;
                    connectToDeezer(m_dialogHandler);
                } else {
                    Crouton.makeText(LoginActivity.this, R.string.deezer_error_during_login, CroutonStyles.ALERT).show();
                    Log.e(DeemoteGlobals.TAG, "DialogError error during login", e);
                    LoginActivity.this.finish();
                }
            } else {
                // Any other exception type finishes silently, with neither a message nor a log
                // entry.
                LoginActivity.this.finish();
            }
        }
    }
}

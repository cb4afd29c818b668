/*
 * Builds and shows modal alert dialogs that explain a connectivity, account, push or client
 * problem. Each method reads the status it needs from Hermes at the moment it is called and picks
 * the message from it. Most methods add a secondary button that retries a Hermes test, toggles a
 * setting, starts an account flow or opens an email chooser. Every method except the account one
 * also adds an OK button that only dismisses. The optional dismiss listener is attached after the
 * dialog is created, and show() is called right away, so callers must be on a thread that can show
 * dialogs.
 */
package com.melritia.remoteextension.tools;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.remoteextension.R;

public class AlertsDialog {

    /**
     * Explains that internet access is needed. The label and effect of the negative button depend
     * on the current ignore flag, so the dialog always offers the opposite of the present setting.
     */
    public static void displayNetworkAlert(final Context context, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.internet_required);
        builder.setMessage(context.getString(R.string.need_internet));
        builder.setIcon(R.drawable.ic_launcher);

        // When online status is not ignored yet, the button turns ignoring on; otherwise the
        // button turns it back off.
        if (!Hermes.ignoreOnlineStatus()) {
            builder.setNegativeButton(context.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Hermes.setIgnoreOnlineStatus(true);
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(context.getString(R.string.dont_ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Hermes.setIgnoreOnlineStatus(false);
                    dialog.dismiss();
                }
            });
        }

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // A null listener is skipped, and the dialog then has no dismiss callback.
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }


    /**
     * Needs an Activity rather than a plain Context because the activity is passed to
     * AccountManager.addAccount. With an activity, AccountManager starts the account-adding screen
     * itself.
     */
    public static void displayGoogleAccountAlert(final Activity activity, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.google_account_required);
        builder.setMessage(activity.getString(R.string.need_google_account));
        builder.setIcon(R.drawable.ic_launcher);

        builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the account flow starts. Any exception from
                // AccountManager is ignored.
                dialog.dismiss();
                try {
                    // The returned future and the result callback are not used, so this method
                    // never learns whether an account was added.
                    AccountManager.get(activity).addAccount("com.google", null, null, null, activity, null, null);

                } catch (Exception e) {

                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }


    /**
     * The message reflects the push status read once when the dialog is built. Retry reruns the
     * push test but does not refresh this dialog.
     */
    public static void displayGcmAlert(final Context context, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.push_messages_issue);

        GcmStatus gcmStatus = Hermes.getGcmStatus();
        // Starts empty, so a status the switch does not cover, for example Ok, produces a dialog
        // with an empty message.
        String issueString = "";
        switch (gcmStatus) {
            case NotRegistered:
                issueString = context.getString(R.string.gcm_not_registered_issue);
                break;
            case InvalidRegistration:
                issueString = context.getString(R.string.gcm_invalid_registration_issue);
                break;
            case HttpError:
                issueString = context.getString(R.string.gcm_http_error_issue);
                break;
            case FormatError:
                issueString = context.getString(R.string.push_server_reply_format_not_recognized);
                break;
            case UnknownError:
                issueString = context.getString(R.string.unknown_error_issue);
                break;
            case NoSSL:
                issueString = context.getString(R.string.no_ssl_issue);
                break;
            case TimeoutError:
                issueString = context.getString(R.string.gcm_timeout_error_issue);
                break;
            case NoConnection:
                issueString = context.getString(R.string.no_connection_issue);
                break;
            case UnknownHostError:
                issueString = context.getString(R.string.unknown_host_issue);
                break;
            case UnknownGcmErrorStatus:
                issueString = context.getString(R.string.unknown_gcm_error_issue);
                break;
            case Unknown:
                issueString = context.getString(R.string.unknown_issue);
                break;
            default:
                break;
        }
        builder.setMessage(issueString);

        builder.setIcon(R.drawable.ic_launcher);

        builder.setNegativeButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts a new push test and closes the dialog at once, so the outcome must be
                // observed elsewhere.
                Hermes.testGcm(true);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }


    /**
     * Chooses the message and the secondary button from three statuses read once up front. Server
     * status decides first, and device authentication and push status matter only when the server
     * is online.
     */
    public static void displayCloudPlatformAlert(final Context context, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cloud_platform_issue);

        // Declared final because the email button's click handler reads them later to choose the
        // message body.
        final ServerStatus serverStatus = Hermes.getServerStatus();
        final DeviceAuthStatus deviceAuthStatus = Hermes.getDeviceAuthStatus();
        final GcmStatus gcmStatus = Hermes.getGcmStatus();

        String issueString = "";

        switch (serverStatus) {
            case UnknownHostError:
                issueString = context.getString(R.string.unknown_host_issue);
                break;
            case UnknownError:
                issueString = context.getString(R.string.unknown_error_issue);
                break;
            case HttpError:
                issueString = context.getString(R.string.http_error_issue);
                break;
            case NoSSL:
                issueString = context.getString(R.string.no_ssl_issue);
                break;
            case TimeoutError:
                issueString = context.getString(R.string.timeout_error_issue);
                break;
            case NoConnection:
                issueString = context.getString(R.string.no_connection_issue);
                break;
            // With the server online, an unknown authentication state gets the generic message. A
            // failed authentication gets a message that depends on whether push works, and any
            // other authentication state leaves the message empty.
            case Online:
                if ( deviceAuthStatus == DeviceAuthStatus.Unknown ) {
                    issueString = context.getString(R.string.unknown_issue);
                }
                else if ( deviceAuthStatus == DeviceAuthStatus.NotAuthenticated ) {
                    if ( gcmStatus == GcmStatus.Ok ) {
                        issueString = context.getString(R.string.cant_authenticate_with_gcm);
                    } else {
                        issueString = context.getString(R.string.cant_authenticate_without_gcm);
                    }
                }
                break;
            case Unknown:
                issueString = context.getString(R.string.unknown_issue);
                break;
            case ServerError:
                issueString = context.getString(R.string.server_error_issue);
                break;
            default:
                break;
        }
        builder.setMessage(issueString);

        builder.setIcon(R.drawable.ic_launcher);

        // An email button replaces Retry in three cases: a server error, an HTTP error, or an
        // online server where authentication still fails while push works. For example, Online,
        // NotAuthenticated and Ok offers email, while Online and NotAuthenticated with any other
        // push status offer Retry.
        if (serverStatus == ServerStatus.ServerError ||
            (serverStatus == ServerStatus.Online && deviceAuthStatus == DeviceAuthStatus.NotAuthenticated && gcmStatus == GcmStatus.Ok) ||
             serverStatus == ServerStatus.HttpError) {
            builder.setNegativeButton(context.getString(R.string.email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds a plain-text send intent addressed to the support address resource.
                    // Its body is chosen from the same three conditions that decided to show this
                    // button.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                            context.getString(R.string.email_address)
                    });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.need_help_about));
                    if ( serverStatus == ServerStatus.ServerError ) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The server returned an unexpected reply to the test message. Please help me.");
                    } else if ( serverStatus == ServerStatus.HttpError )  {
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The server returned an unexpected http error code to the test message. Please help me.");
                    }
                    else if ( serverStatus == ServerStatus.Online && deviceAuthStatus == DeviceAuthStatus.NotAuthenticated && gcmStatus == GcmStatus.Ok) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The device is not authenticated but the push messages are working and the server is online. Please help me.");
                    }
                    // A chooser lets the user pick the mail app. If starting it fails, the
                    // exception is only logged, and the dialog still closes.
                    try {
                        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_with)));
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reruns the device authentication test. This dialog does not update with the
                    // result.
                    Hermes.testDeviceAuth();
                    dialog.dismiss();
                }
            });
        }

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }


    /**
     * Always shows the client-disconnected message, whatever the client status is, with only an OK
     * button.
     */
    public static void displayClientAlert(final Context context, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.client_issue);

        Hermes.getClientStatus();

        String issueString = context.getString(R.string.client_disconnected);

        builder.setMessage(issueString);

        builder.setIcon(R.drawable.ic_launcher);

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }

}

/*
 * Shows a rate-the-app dialog built from an inflated layout, when a live activity is given and a
 * synchronous check allows it. The display is first reported on the core service's event bus. A
 * checkbox in the layout then posts DontAskRateAction with its checked state on each change. The
 * positive button opens the store listing for this package, the negative one opens a chooser to
 * send feedback mail, and both then post DontAskRateAction(true); the neutral button only
 * dismisses.
 */
package com.melritia.remoteui.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.CanDisplayRateDialogSyncAction;
import com.melritia.remotecore.actions.DontAskRateAction;
import com.melritia.remotecore.events.DisplayingRateAppDialogEvent;
import com.melritia.remoteui.R;

public class Rate {
    public static void displayRateAppDialog(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            CanDisplayRateDialogSyncAction canDisplayRateDialogSyncAction = new CanDisplayRateDialogSyncAction();
            // The sync bus call sets m_can on this action; when it is false the method returns
            // before posting or inflating anything.
            SyncActionBus.getDefault().call(canDisplayRateDialogSyncAction);
            if (!canDisplayRateDialogSyncAction.m_can) {
                return;
            }

            // remember that the dialog was shown
            RemoteCoreService.getInstance().getEventBus().post(
                    new DisplayingRateAppDialogEvent()
            );

            // inflate the dialog view and set the checkbox action
            View dialog = View.inflate(activity, R.layout.rate, null);

            // Each change posts the new state, so unchecking posts DontAskRateAction(false) and
            // undoes an earlier check before any button is pressed.
            CheckBox neverAskAgainCheckbox = (CheckBox) dialog.findViewById(R.id.neverAskAgainCheckbox);
            neverAskAgainCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // remember whether the rate dialog should be shown again
                    RemoteCoreService.getInstance().getEventBus().post(
                            new DontAskRateAction(b)
                    );
                }
            });
            TextView rateTextView = (TextView)dialog.findViewById(R.id.rateTextView);
            rateTextView.setText(activity.getString(R.string.rate_message));

            // The inflated view takes the place of a plain message, so the checkbox and text
            // appear inside the alert under the app title and launcher icon.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(true);
            builder.setView(dialog);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton(
                    activity.getString(R.string.iloveit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The store link is built from the running package name, so it follows
                            // whichever package this code ships in.
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())
                            );
                            // A failure to start the store activity is only printed, and
                            // DontAskRateAction(true) is posted afterwards either way.
                            try {
                                activity.startActivity(intent);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            RemoteCoreService.getInstance().getEventBus().post(
                                    new DontAskRateAction(true)
                            );
                        }
                    }
            );

            builder.setNegativeButton(
                    activity.getString(R.string.needswork),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // ACTION_SEND with a plain text type, the recipient from the
                            // email_address string as a one-element array and an improve_app
                            // subject; no body is set.
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.email_address)});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.improve_app));
                            // Wrapping in a chooser lets the user pick the mail app; a failure is
                            // printed and the don't-ask action still follows.
                            try {
                                activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_with)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            RemoteCoreService.getInstance().getEventBus().post(
                                    new DontAskRateAction(true)
                            );

                        }
                    }
            );
            // Maybe later only dismisses, leaving in place any checkbox choice already posted.
            builder.setNeutralButton(
                    activity.getString(R.string.maybelater),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            // Errors while creating or showing the dialog are discarded; the
            // DisplayingRateAppDialogEvent posted earlier is not undone.
            try {
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception exception) {
            }
            return;
        }
    }
}

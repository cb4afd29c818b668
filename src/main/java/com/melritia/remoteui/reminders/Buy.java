/*
 * Shows a three-button purchase prompt over a live activity, but only when the app is not a full
 * version and a synchronous capability check allows it. Before the dialog is built, a
 * DisplayingBuyAppDialogEvent is posted to the core service's event bus. The contribute and
 * don't-ask buttons post DontAskBuyAction(true), and contribute also first requests the available
 * store items.
 */
package com.melritia.remoteui.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.CanDisplayBuyDialogSyncAction;
import com.melritia.remotecore.actions.DontAskBuyAction;
import com.melritia.remotecore.actions.GetAvailableStoreItemsAction;
import com.melritia.remotecore.events.DisplayingBuyAppDialogEvent;
import com.melritia.remoteui.R;

public class Buy {
    public static void displayBuyAppDialog(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // A full version never needs the prompt, so this branch only posts
            // DontAskBuyAction(true) and returns without showing anything.
            if (BillingHelper.isFullVersion()) {
                RemoteCoreService.getInstance().getEventBus().post(new DontAskBuyAction(true));
                return;
            }
            CanDisplayBuyDialogSyncAction canDisplayBuyDialogSyncAction = new CanDisplayBuyDialogSyncAction();
            // The call fills m_can on this same action object, which is read straight after; false
            // ends the method before anything is posted.
            SyncActionBus.getDefault().call(canDisplayBuyDialogSyncAction);
            if (!canDisplayBuyDialogSyncAction.m_can) {
                return;
            }
            // remember that the buy dialog was shown
            RemoteCoreService.getInstance().getEventBus().post(
                    new DisplayingBuyAppDialogEvent()
            );

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(true);
            builder.setMessage(R.string.buy_message);
            builder.setIcon(R.drawable.ic_launcher);
            // The positive button first asks for the store items, then marks the prompt as not to
            // be asked again with DontAskBuyAction(true).
            builder.setPositiveButton(
                    activity.getString(R.string.contribute),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            RemoteCoreService.getInstance().getEventBus().post(
                                    new GetAvailableStoreItemsAction()
                            );

                            RemoteCoreService.getInstance().getEventBus().post(
                                    new DontAskBuyAction(true)
                            );
                        }
                    }
            );
            // The negative button only dismisses and posts nothing, so a later call may show the
            // prompt again if the check allows it.
            builder.setNegativeButton(
                    activity.getString(R.string.maybelater),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.setNeutralButton(
                    R.string.dontask,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            RemoteCoreService.getInstance().getEventBus().post(
                                    new DontAskBuyAction(true)
                            );
                        }
                    }
            );
            // Exceptions from creating or showing the dialog are swallowed, and the
            // DisplayingBuyAppDialogEvent already posted stays posted even if nothing appears.
            try {
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception exception) {
            }
        }
    }
}

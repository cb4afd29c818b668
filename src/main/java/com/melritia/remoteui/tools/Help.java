/*
 * Builds and shows a help dialog over the given activity, with a title, the app icon, the help
 * text and an OK button that only dismisses it.
 */
package com.melritia.remoteui.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melritia.remoteui.R;

public class Help {
	/**
	 * Shows how to use the remote in a dialog over the activity.
	 */
	public static void showHelp(Activity activity) {
		// A null or finishing activity gets no dialog; the method returns without doing anything.
		if (activity == null || activity.isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.help);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.help_text);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}

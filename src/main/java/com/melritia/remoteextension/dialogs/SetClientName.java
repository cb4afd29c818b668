/*
 * Keeps at most one naming dialog from this class open at a time, using a static flag that every
 * exit path clears. However the dialog closes, onDone runs once. Only a non-empty name confirmed
 * with OK is passed to Hermes.setClientName for the client's unique id.
 */
package com.melritia.remoteextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.remoteextension.R;

/**
 * Dialog shown to user allowing him to name computer
 */
public class SetClientName
{
	/**
	 * Static, so it is shared by every caller. It is set just before the dialog is shown and
	 * cleared by OK, Cancel, a cancel, a finishing activity or a failed show.
	 */
	private static boolean mDialogIsShowing = false;

	/**
	 * Sets mDialogIsShowing to false
	 */
	public static void SetClientNameDialogClosed()
	{
		mDialogIsShowing = false;
	}
	/**
	 * Creates and displays dialog for naming client
	 * 
	 * @return false if the dialog could not be shown
	 */
	public static boolean SetClientNameDialog(final Activity activity, final HermesAndroid.Client client, final IAsynchronousCallback onDone)
    {
		// A dialog that is already open counts as shown, so the call returns true without opening
		// a second one.
		if(mDialogIsShowing)
			return true;
		
	    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(activity.getString(R.string.set_name));
	    builder.setMessage(activity.getString(R.string.please_assign_name));
	    final EditText clientNameEditText = new EditText(activity);
	    clientNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    clientNameEditText.setSingleLine();
	    builder.setView(clientNameEditText);

	    builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // An empty name is not sent to Hermes; onDone then gives the default name.
	            String clientName = clientNameEditText.getText().toString();
	            if (clientName != null && clientName.length() != 0)
	                Hermes.setClientName(client.getUniqueId(), clientName);
	            dialog.dismiss();
	            mDialogIsShowing = false;
	            onDone.callback();
	        }
	    });

	    builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // dismiss does not fire the cancel listener, so onDone runs only once on this
	            // path.
	            dialog.dismiss();
	            mDialogIsShowing = false;
	            onDone.callback();
	        }
	    });
	    // Back or a touch outside cancels the dialog without a button click. The flag must still
	    // be cleared here, or every later call would return true without showing anything.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            mDialogIsShowing = false;
	            onDone.callback();
	        }
	    });
	    
	    mDialogIsShowing = true;
	    
	    // A finishing activity cannot host the dialog, so the flag set just above is undone and
	    // false is returned.
	    if(activity.isFinishing())
	    {
	        mDialogIsShowing = false;
	        return false;
	    }
	    try
	    {
	    	builder.show();
	    	return true;
	    }catch(Exception x)
	    {
	        // Clearing the flag on failure lets a later call try again.
	        mDialogIsShowing = false;
	        return false;
	    }
    
    }
}

/*
 * Turns each phone-state broadcast's EXTRA_STATE string into a PhoneStateChangedEvent on the
 * running service's bus; broadcasts are dropped while no service instance exists.
 */
package com.melritia.remotecore.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.PhoneStateChangedEvent;

public class IncomingCallInterceptor extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (RemoteCoreService.getInstance() != null)
			RemoteCoreService.getInstance().getEventBus().post(new PhoneStateChangedEvent(state));
    }
}

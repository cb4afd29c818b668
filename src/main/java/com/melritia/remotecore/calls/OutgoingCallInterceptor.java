/*
 * Posts an empty OutgoingCallEvent for every broadcast received, ignoring the intent's contents;
 * nothing is posted without a service instance.
 */
package com.melritia.remotecore.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.OutgoingCallEvent;

public class OutgoingCallInterceptor extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (RemoteCoreService.getInstance() != null)
			RemoteCoreService.getInstance().getEventBus().post(new OutgoingCallEvent());
	}
}

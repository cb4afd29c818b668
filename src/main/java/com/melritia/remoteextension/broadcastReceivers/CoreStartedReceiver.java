/*
 * Turns any broadcast it receives into a start command for HermesService, sending an explicit
 * intent that carries a fixed action string and nothing from the incoming intent.
 */
package com.melritia.remoteextension.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melritia.Hermes.Service.HermesService;

/**
 * Receiver for the core started broadcast, starts HermesService
 */
public class CoreStartedReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, HermesService.class);
        service.setAction("com.melritia.RemoteExtension.CORE_STARTED");
        context.startService(service);
	}
}

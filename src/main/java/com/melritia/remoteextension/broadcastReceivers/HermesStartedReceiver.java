/*
 * Turns any broadcast it receives into a start command for RemoteExtensionService, using an
 * explicit intent whose action tells that service to register with core.
 */
package com.melritia.remoteextension.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melritia.remoteextension.services.RemoteExtensionService;

/**
 * Receiver for the Hermes started broadcast, starts RemoteExtensionService
 */
public class HermesStartedReceiver extends BroadcastReceiver {
	@Override  
    public void onReceive(Context context, Intent intent) {
            Intent extensionIntent = new Intent(context, RemoteExtensionService.class);
            // RemoteExtensionService.onStartCommand does its core registration only when the
            // action equals this string, ignoring case. Any other start only boots its managers.
            extensionIntent.setAction("com.melritia.RemoteExtension.HERMES_STARTED");
            context.startService(extensionIntent);
    }
}

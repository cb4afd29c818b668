/*
 * Shows text as a status-bar notification on the handler's Looper, then removes it 2500 ms later
 * by posting itself a HIDE_UI_TOAST message. For DISPLAY_UI_TOAST, msg.obj must be the String to
 * show. Every message is ignored while the saved NotificationStatus has m_stopNotifications set.
 */
package com.melritia.remotecore.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.melritia.Hermes.tools.ObjectFile;
import com.melritia.remotecore.R;
import com.melritia.remotecore.notifications.NotificationStatus;

public final class ToastHandler extends Handler {
	public static final int DISPLAY_UI_TOAST = 0;
	public static final int DISPLAY_UI_DIALOG = 1;
	public static final int HIDE_UI_TOAST = 2;
	
	private Context m_context = null;
	
	public ToastHandler(Looper looper, Context context) {
		super(looper);
		m_context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// The status is read from file on every message, so a change saved elsewhere applies from
		// the next message onward.
		NotificationStatus stopNotif = (NotificationStatus) ObjectFile.loadObject(m_context, NotificationStatus.class);
		if (stopNotif != null && stopNotif.m_stopNotifications) {
			return;
		}
		switch (msg.what) {
			case DISPLAY_UI_TOAST:
		        NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(m_context)
		            .setSmallIcon(R.drawable.ic_notification)
		            .setContentTitle(m_context.getString(R.string.app_name))
		            .setContentText((String)msg.obj);
		        NotificationManager mNotificationManager =
		            (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // The same fixed id is passed here and to cancel below, so a new text replaces the
		        // one on screen instead of stacking, and one cancel clears it.
		        mNotificationManager.notify(42 * 100 + 42, mBuilder.build());
		        // Each display queues its own hide, so with two displays 2000 ms apart, the first
		        // hide removes the second text 500 ms after it appears.
		        sendMessageDelayed(obtainMessage(HIDE_UI_TOAST), 2500);
				break;
			case DISPLAY_UI_DIALOG:
				break;
			case HIDE_UI_TOAST:
		        ((NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(42 * 100 + 42);
				break;
		}
	}
}

package com.melritia.remotecore.actions;

import android.content.Intent;

/**
 * The intent of a notification, widget or media-button press, handed to the notifications manager.
 */
public class NotificationAction {
	public Intent m_intent;
	public NotificationAction(Intent intent) {
		m_intent = intent;
	}
}

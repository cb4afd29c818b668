package com.melritia.remotecore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.IsFullVersionSyncAction;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Host;

/** What the core's tests share: booting the service, a paid user, the notifications and toasts. */
public class CoreRig {
	public static final int NOTIFICATION_ID = 42;
	public static final int TOAST_ID = 4242;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static RemoteCoreService boot() throws Exception {
		Host.run();
		app().startService(new Intent(app(), RemoteCoreService.class));
		Host.run();
		return RemoteCoreService.getInstance();
	}

	public static boolean await(Callable<Boolean> condition) throws Exception {
		return Host.runUntil(condition, 10000);
	}

	/** Moves Android's clock on, as time passing on the phone. */
	public static void pass(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		Host.run();
	}

	public static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	public static String text(Notification notification, String key) {
		CharSequence text = notification == null ? null : notification.extras.getCharSequence(key);
		return text == null ? null : text.toString();
	}

	/** The toast showing the given message. */
	public static Callable<Boolean> toast(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(text(notification(TOAST_ID), Notification.EXTRA_TEXT));
			}
		};
	}

	/** A paying user: only tests answer the full-version question with yes, after BillingMgr. */
	public static class Paid {
		@Action
		public void onIsFullVersionSyncAction(IsFullVersionSyncAction action) {
			action.m_isFullVersion = true;
		}
	}

	public static Paid pay() {
		Paid paid = new Paid();
		SyncActionBus.getDefault().register(paid);
		return paid;
	}
}

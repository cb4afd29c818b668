/*
 * Turns media-button broadcasts into commands for RemoteCoreService: each key-down media key
 * starts the service with the play/pause action plus a boolean extra naming the control pressed.
 * Broadcasts with no action, no extras, no key event, or a non-down key action are dropped without
 * effect.
 */
package com.melritia.remotecore.RemoteControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if(intent.getExtras() == null) {
                return;
            }

            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                return;
            }

            // Only ACTION_DOWN passes, so a press that sends down and then up starts the service
            // once.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            // The action string is the same for every key; only the extra tells them apart.
            Intent mIntent = new Intent(context.getApplicationContext(), RemoteCoreService.class);
            mIntent.setAction(context.getString(R.string.action_widget_play_pause));
            switch (keyEvent.getKeyCode()) {
                // Play/pause, play and pause all set the same click-play extra, so the service
                // gets an identical request for any of the three; keys not listed start nothing.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mIntent.putExtra(context.getString(R.string.extra_widget_click_play), true);
                    context.startService(mIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mIntent.putExtra(context.getString(R.string.extra_widget_click_play), true);
                    context.startService(mIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mIntent.putExtra(context.getString(R.string.extra_widget_click_play), true);
                    context.startService(mIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    mIntent.putExtra(context.getString(R.string.extra_widget_click_next), true);
                    context.startService(mIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    mIntent.putExtra(context.getString(R.string.extra_widget_click_prev), true);
                    context.startService(mIntent);
                    break;
            }
        }
    }
}

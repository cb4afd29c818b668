/*
 * The constructor registers MediaButtonIntentReceiver as the media-button receiver and requests
 * permanent focus on the system stream; the object keeps only the service reference.
 */
package com.melritia.remotecore.RemoteControl;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.melritia.remotecore.RemoteCoreService;

public class MediaKeysHandler {
    RemoteCoreService m_service;

    public MediaKeysHandler(RemoteCoreService service) {
        m_service = service;

        AudioManager audio = (AudioManager)m_service.getSystemService(Context.AUDIO_SERVICE);
        audio.registerMediaButtonEventReceiver(new ComponentName(m_service.getPackageName(), MediaButtonIntentReceiver.class.getName()));

        // The listener body is empty, so later focus changes have no effect here.
        audio.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {}
        }, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN);
    }
}

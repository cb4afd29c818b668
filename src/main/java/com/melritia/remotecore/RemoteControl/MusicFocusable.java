package com.melritia.remotecore.RemoteControl;

/**
 * Abstract representation of an object that can handle audio focus changes, as reported by
 * the {@link AudioFocusHelper}.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();

    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}

package com.melritia.remotecore.RemoteControl;

/**
 * Receiver of the media buttons routed by MediaKeysHandler; it handles them as MusicIntentReceiver does.
 */
public class MediaButtonIntentReceiver extends MusicIntentReceiver {

}

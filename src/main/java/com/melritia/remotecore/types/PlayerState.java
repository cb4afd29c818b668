/*
 * Connection and playback states of a remote player.
 */
package com.melritia.remotecore.types;

public enum PlayerState {
	PlayerStateNotConnected,
	PlayerStateNotLaunched,
	PlayerStatePlaying,
	PlayerStatePaused
}

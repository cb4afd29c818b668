/*
 * Player commands covering playback, track skipping, repeat, shuffle, launch and close, volume,
 * rating, flow and lyrics.
 */
package com.melritia.remotecore.types;

public enum PlayerActionType {
	PlayerActionTypePlay,
	PlayerActionTypePause,
	PlayerActionTypePrev,
	PlayerActionTypeNext,
	PlayerActionTypeRepeat,
	PlayerActionTypeShuffle,
	PlayerActionTypeLaunch,
	PlayerActionTypeVolumeUp,
	PlayerActionTypeVolumeDown,
	PlayerActionTypeClose,
	PlayerActionTypeDislike,
	PlayerActionTypeLike,
	PlayerActionTypeFlow,
	PlayerActionTypeLyrics
}

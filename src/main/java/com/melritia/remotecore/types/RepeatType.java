/*
 * Repeat setting values, as held in PlayerStatus.m_repeat.
 */
package com.melritia.remotecore.types;

public enum RepeatType {
	RepeatNone,
	RepeatAlways,
	RepeatOnce
}

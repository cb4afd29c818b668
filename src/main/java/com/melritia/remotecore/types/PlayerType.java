/*
 * Kinds of player session, including radio, smart radio and ads.
 */
package com.melritia.remotecore.types;

public enum PlayerType {
	PlayerTypeNormal,
	PlayerTypeRadio,
	PlayerTypeSmartRadio,
	PlayerTypeAds
}

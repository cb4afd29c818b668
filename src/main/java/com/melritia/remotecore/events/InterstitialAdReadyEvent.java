/*
 * Empty marker event whose type alone carries the signal.
 */
package com.melritia.remotecore.events;

public class InterstitialAdReadyEvent
{
}

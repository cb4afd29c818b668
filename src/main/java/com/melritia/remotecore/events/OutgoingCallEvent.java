/*
 * Field-less event; when CallsMgr receives it, it may pause playback.
 */
package com.melritia.remotecore.events;

public class OutgoingCallEvent
{

}

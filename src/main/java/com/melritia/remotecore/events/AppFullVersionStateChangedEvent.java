/*
 * Empty marker type whose class alone identifies the event.
 */
package com.melritia.remotecore.events;

public class AppFullVersionStateChangedEvent
{
}

/*
 * Event type built with a RadiosItem argument; it declares no fields.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.RadiosItem;

public class MixReceivedEvent
{
	public MixReceivedEvent(RadiosItem radioItem)
	{
	}
}

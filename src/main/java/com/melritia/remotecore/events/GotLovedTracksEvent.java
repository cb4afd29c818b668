/*
 * Field-less event type with an empty public constructor.
 */
package com.melritia.remotecore.events;

public class GotLovedTracksEvent
{
	public GotLovedTracksEvent()
	{

	}
}

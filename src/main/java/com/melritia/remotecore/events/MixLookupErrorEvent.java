/*
 * Carries error text in its one public field, set by the constructor.
 */
package com.melritia.remotecore.events;

public class MixLookupErrorEvent
{
	public String mError;

	public MixLookupErrorEvent(String error)
	{
		mError = error;
	}
}

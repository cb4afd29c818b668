/*
 * Empty marker event with no fields or constructor.
 */
package com.melritia.remotecore.events;

public class GotUserTracksEvent
{
}

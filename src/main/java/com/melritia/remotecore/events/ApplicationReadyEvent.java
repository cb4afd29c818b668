/*
 * Empty event type with no data of its own.
 */
package com.melritia.remotecore.events;

public class ApplicationReadyEvent
{
}

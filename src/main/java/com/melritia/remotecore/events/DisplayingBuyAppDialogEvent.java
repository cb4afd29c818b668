/*
 * Empty marker event type with no data to carry.
 */
package com.melritia.remotecore.events;

public class DisplayingBuyAppDialogEvent
{
}

/*
 * Field-less marker event; only its type carries meaning here.
 */
package com.melritia.remotecore.events;

public class DisplayingRateAppDialogEvent
{
}

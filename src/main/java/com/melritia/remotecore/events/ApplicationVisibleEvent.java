/*
 * Field-less marker event; only its type is significant.
 */
package com.melritia.remotecore.events;

public class ApplicationVisibleEvent
{

}

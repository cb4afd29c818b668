/*
 * Empty marker event with no fields or constructor logic.
 */
package com.melritia.remotecore.events;

public class ClearSearchEvent
{

}

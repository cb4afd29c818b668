/*
 * Fieldless marker event, so its type alone reports that the client disconnected.
 */
package com.melritia.remotecore.events;

public class UiClientDisconnectedEvent {
}

/*
 * Fieldless marker event, so its type alone signals that the player was launched.
 */
package com.melritia.remotecore.events;

public class PlayerLaunchedEvent {
}

/*
 * Fieldless marker event, so receivers react to its type alone.
 */
package com.melritia.remotecore.events;

public class TrackAlreadyInPlaylistEvent {
}

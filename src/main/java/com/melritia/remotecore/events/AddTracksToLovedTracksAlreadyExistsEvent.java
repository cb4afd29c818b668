package com.melritia.remotecore.events;

/**
 * This event is called when a track is already added to the loved tracks and the user
 * tries to add it again
 */
public class AddTracksToLovedTracksAlreadyExistsEvent
{
}

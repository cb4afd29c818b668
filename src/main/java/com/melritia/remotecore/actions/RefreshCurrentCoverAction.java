package com.melritia.remotecore.actions;

/**
 * Asks for the current track's cover again.
 */
public class RefreshCurrentCoverAction {

}

package com.melritia.remotecore.actions;

/**
 * Starts a connection test.
 */
public class TestConnectionAction {

}

/*
 * Carries no data, so the type itself is the whole message.
 */
package com.melritia.remotecore.actions;

public class ExitAppSyncAction {

}

package com.melritia.remotecore.actions;

/**
 * Undoes ExitAppSyncAction: notifications, lock-screen controls and data retrieval resume.
 */
public class ResumeAppAction {

}

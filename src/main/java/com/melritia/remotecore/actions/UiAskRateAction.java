package com.melritia.remotecore.actions;

/**
 * Asks the screens to show the rate reminder.
 */
public class UiAskRateAction {

}

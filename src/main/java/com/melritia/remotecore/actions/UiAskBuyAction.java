package com.melritia.remotecore.actions;

/**
 * Asks the screens to show the buy reminder.
 */
public class UiAskBuyAction {

}

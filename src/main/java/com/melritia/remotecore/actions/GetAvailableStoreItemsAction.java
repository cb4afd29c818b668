/*
 * Has no fields; only its type distinguishes it from other messages.
 */
package com.melritia.remotecore.actions;

public class GetAvailableStoreItemsAction {

}

/*
 * Has no fields, and its empty constructor has nothing to set.
 */
package com.melritia.remotecore.actions;

public class LookupMixAction {
	public LookupMixAction() {
	}
}

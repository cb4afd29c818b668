/*
 * Declares a type with no fields and an empty constructor, so its instances carry no data.
 */
package com.melritia.remoteui.actions;

public class UpdateMenuAction {
	public UpdateMenuAction() {
	}
	
}

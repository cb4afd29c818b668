/*
 * Carries one radio id string, stored unchanged by the constructor.
 */
package com.melritia.remotecore.actions;

public class LookupRadioAction {
	public String m_radioId;
	public LookupRadioAction(String radioId) {
		m_radioId = radioId;
	}
}

/*
 * Carries one message string, stored exactly as the constructor receives it.
 */
package com.melritia.remotecore.actions;

public class DisplayErrorMsgAction {
	public String m_msg;
	public DisplayErrorMsgAction(String msg) {
		m_msg = msg;
	}
}

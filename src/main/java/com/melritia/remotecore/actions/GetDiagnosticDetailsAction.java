/*
 * Pairs a type string with an Activity, both stored exactly as passed.
 */
package com.melritia.remotecore.actions;

import android.app.Activity;

public class GetDiagnosticDetailsAction {
	public String m_type;
	public Activity m_activity;
	public GetDiagnosticDetailsAction(String type, Activity activity) {
		m_type = type;
		m_activity = activity;
	}
}

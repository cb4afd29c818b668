/*
 * Carries a Context and a DiagnosticItem; the constructor does not set m_text, so it stays null
 * until something assigns it.
 */
package com.melritia.remotecore.actions;

import android.content.Context;

import com.melritia.remotecore.types.DiagnosticItem;

public class GetDiagnosticTextSyncAction {
	public Context m_context;
	public DiagnosticItem m_diagnosticItem;
	public String m_text;
	public GetDiagnosticTextSyncAction(Context context, DiagnosticItem diagnosticItem) {
		m_context = context;
		m_diagnosticItem = diagnosticItem;
	}
}

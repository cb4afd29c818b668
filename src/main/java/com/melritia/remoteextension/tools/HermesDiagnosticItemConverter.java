/*
 * Copies each Hermes diagnostic item field by field into a new DiagnosticItem, keeping list order.
 * An empty source gives an empty list, and a null source throws when iterated.
 */
package com.melritia.remoteextension.tools;

import com.melritia.Hermes.Types.HermesDiagnosticItem;
import com.melritia.remotecore.types.DiagnosticItem;

import java.util.ArrayList;

public class HermesDiagnosticItemConverter {
	public static ArrayList<DiagnosticItem> convert(ArrayList<HermesDiagnosticItem> src)
	{
		ArrayList<DiagnosticItem> ret = new ArrayList<DiagnosticItem>();
		
		for (HermesDiagnosticItem item : src)
		{
			ret.add(new DiagnosticItem(item.m_label, item.m_value, item.m_type, item.m_success, item.m_originalValue));
		}
		return ret;
	}
	
}

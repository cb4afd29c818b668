/*
 * Plain holder for one diagnostic entry: a label, a value string, a type string, a success flag
 * and the raw value behind it.
 */
package com.melritia.Hermes.Types;

public class HermesDiagnosticItem {
	public String m_label;
	public String m_value;
	public String m_type;
	public boolean m_success;
	public Object m_originalValue;
	
	public HermesDiagnosticItem(String label, String value, String type,
			boolean success, Object originalValue) {
		this.m_label = label;
		this.m_value = value;
		this.m_type = type;
		this.m_success = success;
		this.m_originalValue = originalValue;
	}
}

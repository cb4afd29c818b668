/*
 * One diagnostic entry: a label, a display string, a type tag, a success flag and the raw value.
 */
package com.melritia.remotecore.types;

public class DiagnosticItem {
	public String m_label;
	public String m_value;
	public String m_type;
	public boolean m_success;
	public Object m_originalValue;
	
	/**
	 * The name argument is stored as m_label.
	 */
	public DiagnosticItem(String name, String value, String type, boolean success, Object originalValue) {
		m_label = name;
		m_value = value;
		m_type = type;
		m_success = success;
		m_originalValue = originalValue;
	}
}

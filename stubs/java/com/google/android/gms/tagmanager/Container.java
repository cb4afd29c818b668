// Stand-in for Tag Manager's container: the values of a JSON object; missing keys read as
// false, 0 and "".
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
	private final JSONObject m_values;

	Container(JSONObject values) {
		m_values = values;
	}

	public boolean getBoolean(String key) {
		return m_values.optBoolean(key, false);
	}

	public long getLong(String key) {
		return m_values.optLong(key, 0);
	}

	public String getString(String key) {
		return m_values.optString(key, "");
	}
}

// Stand-in for Play services' status of a result.
package com.google.android.gms.common.api;

public class Status {
	private final boolean m_success;

	public Status(boolean success) {
		m_success = success;
	}

	public boolean isSuccess() {
		return m_success;
	}
}

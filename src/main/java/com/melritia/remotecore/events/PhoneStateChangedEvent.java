/*
 * Carries the phone state string that CallsMgr compares with TelephonyManager states.
 */
package com.melritia.remotecore.events;

public class PhoneStateChangedEvent
{
	public String m_state;

	public PhoneStateChangedEvent(String state)
	{
		m_state = state;
	}
}

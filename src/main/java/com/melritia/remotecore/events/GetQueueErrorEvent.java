/*
 * Carries a user id, a long index and error text for a failed queue request.
 */
package com.melritia.remotecore.events;

public class GetQueueErrorEvent
{
	public String m_userId;
	public long m_index;
	public String m_error;

	public GetQueueErrorEvent(String userId, long index, String error)
	{
		m_userId = userId;
		m_index = index;
		m_error = error;
	}
}

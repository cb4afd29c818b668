/*
 * Carries a folder id and the error text from its lookup.
 */
package com.melritia.remotecore.events;

public class FolderLookupErrorEvent
{
	public String m_folderId;
	public String m_error;

	public FolderLookupErrorEvent(String folderId, String error)
	{
		m_folderId = folderId;
		m_error = error;
	}
}

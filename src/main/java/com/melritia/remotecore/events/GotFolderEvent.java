/*
 * Carries the folder id set through its single constructor argument.
 */
package com.melritia.remotecore.events;

public class GotFolderEvent
{
	public String m_folderId;

	public GotFolderEvent(String folderId)
	{
		m_folderId = folderId;
	}
}

/*
 * Pairs a folder id with the FolderItem received for it, both set in the constructor.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.FolderItem;

public class FolderReceivedEvent
{
	public String m_folderId;
	public FolderItem m_folderItem;

	public FolderReceivedEvent(String folderId, FolderItem folderItem)
	{
		m_folderId = folderId;
		m_folderItem = folderItem;
	}
}

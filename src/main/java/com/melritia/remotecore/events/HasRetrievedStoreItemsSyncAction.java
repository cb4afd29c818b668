/*
 * Holds one public boolean flag that stays false until something sets it.
 */
package com.melritia.remotecore.events;

public class HasRetrievedStoreItemsSyncAction
{
	public boolean m_retrievedStoreItems;
}

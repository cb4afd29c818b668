/*
 * User history page with a more-items flag.
 */
package com.melritia.remotecore.types;

public class UserHistoryItem extends PlayerItem {
	public boolean m_hasMoreItems;
}

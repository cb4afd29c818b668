/*
 * User tracks page with a total count and a more-items flag.
 */
package com.melritia.remotecore.types;

public class UserTracksItem extends PlayerItem {
	public long m_totalSize;
	public boolean m_hasMoreItems;
}

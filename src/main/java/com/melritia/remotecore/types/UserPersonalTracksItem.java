/*
 * User personal tracks page with a more-items flag.
 */
package com.melritia.remotecore.types;

public class UserPersonalTracksItem extends PlayerItem {
	public boolean m_hasMoreItems;
}

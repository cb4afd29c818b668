/*
 * User radios list with a long total size.
 */
package com.melritia.remotecore.types;

public class UserRadiosItem extends PlayerItem {
	public long m_totalSize;
}

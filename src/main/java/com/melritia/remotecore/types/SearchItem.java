/*
 * Base for album, artist and track search results; it adds a long total size.
 */
package com.melritia.remotecore.types;

public class SearchItem extends PlayerItem {
	public long m_totalSize;
}

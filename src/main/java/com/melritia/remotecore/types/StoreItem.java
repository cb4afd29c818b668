/*
 * Store item's title, description, price text and id.
 */
package com.melritia.remotecore.types;

public class StoreItem {
	public String m_title;
	public String m_description;
	public String m_price;
	public String m_itemId;
}

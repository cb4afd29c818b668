/*
 * Base item with an id, name, picture URL, image list and child items. It offers a deep copy,
 * case-insensitive ordering by name and a lookup of the largest image. Subclasses extend copyTo
 * with their own fields.
 */
package com.melritia.remotecore.types;

import java.util.ArrayList;
import java.util.List;

public class PlayerItem implements Comparable {
	public List<PlayerItem> m_items;
	public String m_id;
	public String m_name;
	public String m_pictureUrl;
	public List<ImageItem> m_images;
	
	/**
	 * Children are copied as plain PlayerItem objects, so a child of a subclass type keeps only
	 * base fields. A null list leaves dst's matching list unchanged.
	 */
	public void copyTo(PlayerItem dst) {
		dst.m_id = m_id;
		dst.m_name = m_name;
		dst.m_pictureUrl = m_pictureUrl;
		if (m_items != null) {
			dst.m_items = new ArrayList<PlayerItem>();
			for (PlayerItem itemItem : m_items) {
				PlayerItem dstItem = new PlayerItem();
				itemItem.copyTo(dstItem);
				dst.m_items.add(dstItem);
			}
		}
		if (m_images != null) {
			dst.m_images = new ArrayList<ImageItem>();
			for (ImageItem itemImage : m_images) {
				ImageItem dstImage = new ImageItem();
				itemImage.copyTo(dstImage);
				dst.m_images.add(dstImage);
			}
		}
	}

	/**
	 * Compares lowercased names, so "abba" and "ABBA" give 0. A null other, or a null name on
	 * either side, also gives 0.
	 */
	public int compareTo(Object another) {
		PlayerItem other = (PlayerItem)another;
		if (other == null)
			return 0;
		if (m_name != null && other.m_name != null) {
			return m_name.toLowerCase().compareTo(other.m_name.toLowerCase());
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Picks the image with the largest height times width, and ties keep the earlier image. For
	 * example, 200x100 then 100x200 are both 20000, so the first URL is returned. No images gives
	 * "".
	 */
	public String getBiggestImageUrl() {
		if (m_images == null || m_images.size() == 0) {
			return "";
		}
		else {
			ImageItem biggest = m_images.get(0);
			for (int i = 1; i < m_images.size(); ++i) {
				ImageItem image = m_images.get(i);
				if (image.m_height * image.m_width > biggest.m_height * biggest.m_width) {
					biggest = image;
				}
			}
			return biggest.m_url;
		}
	}
}

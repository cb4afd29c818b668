package com.melritia.remotecore.types;

/**
 * One image's URL and pixel size; copyTo overwrites all three fields of dst.
 */
public class ImageItem {
	public int m_height;
	public int m_width;
	public String m_url;
	
	public void copyTo(ImageItem dst) {
		dst.m_height = m_height;
		dst.m_width = m_width;
		dst.m_url = m_url;
	}
}

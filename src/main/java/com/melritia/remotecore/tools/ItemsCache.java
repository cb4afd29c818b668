package com.melritia.remotecore.tools;

import android.util.LruCache;

import com.melritia.remotecore.RemoteCoreService;

/**
 * In-memory cache of raw JSON strings, keyed like "album:id". Returns null on a miss.
 */
public class ItemsCache {
	private RemoteCoreService m_service;
	private LruCache<String, String> m_items = new LruCache<String, String>(500);

	public ItemsCache(RemoteCoreService service) {
		m_service = service;
	}

	public String getItem(String key) {
		return m_items.get(key);
	}

	public void setItem(String key, String json) {
		m_items.put(key, json);
	}
}

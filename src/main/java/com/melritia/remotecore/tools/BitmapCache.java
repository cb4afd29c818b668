package com.melritia.remotecore.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.melritia.remotecore.RemoteCoreService;

/**
 * In-memory picture cache, keyed by picture URL and size, sized to an eighth of the heap.
 * Returns null on a miss. LruCache is thread-safe.
 */
public class BitmapCache {
	private RemoteCoreService m_service;
	private LruCache<String, RecyclingBitmapDrawable> m_bitmaps;

	public BitmapCache(RemoteCoreService service) {
		m_service = service;
		m_bitmaps = new LruCache<String, RecyclingBitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	public RecyclingBitmapDrawable getBitmap(String key) {
		return m_bitmaps.get(key);
	}

	public boolean hasBitmap(String key) {
		return m_bitmaps.get(key) != null;
	}

	public void insertBitmap(String key, byte[] png) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		if (bitmap != null) {
			m_bitmaps.put(key, new RecyclingBitmapDrawable(m_service.getResources(), bitmap));
		}
	}
}

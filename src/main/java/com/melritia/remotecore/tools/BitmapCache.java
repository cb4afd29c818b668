package com.melritia.remotecore.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;

/**
 * In-memory picture cache, keyed by picture URL and size, as large as the "picture cache size"
 * setting says (MB, 50 unless set; a change applies at the next insert). Returns null on a miss.
 * LruCache is thread-safe.
 */
public class BitmapCache {
	private RemoteCoreService m_service;
	private LruCache<String, RecyclingBitmapDrawable> m_bitmaps;

	public BitmapCache(RemoteCoreService service) {
		m_service = service;
		m_bitmaps = new LruCache<String, RecyclingBitmapDrawable>(maxSize()) {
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
			m_bitmaps.resize(maxSize());
			m_bitmaps.put(key, new RecyclingBitmapDrawable(m_service.getResources(), bitmap));
		}
	}

	private int maxSize() {
		String megabytes = PreferenceManager.getDefaultSharedPreferences(m_service).getString(m_service.getString(R.string.preferences_cache_size), "50");
		try {
			return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Long.parseLong(megabytes) * 1024 * 1024));
		}
		catch (NumberFormatException e) {
			return 50 * 1024 * 1024;
		}
	}
}

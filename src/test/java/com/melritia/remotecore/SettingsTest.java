/*
 * Checks that a booted core's bitmap cache takes its size limit, in megabytes, from the cache-size
 * preference. It uses Robolectric's native graphics mode so the PNG is really encoded. The same
 * cache gets a small limit, then an empty one.
 */
package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.melritia.remotecore.tools.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Writes the limit as a string, the form the preference stores, under the key read from the
	 * app's resources.
	 */
	private static void cacheSize(String megabytes) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.preferences_cache_size), megabytes).commit();
	}

	/** The picture cache holds as many megabytes as the setting says, from the next picture on; an empty setting is the default. */
	@Test
	public void pictureCacheFollowsItsSizeSetting() throws Exception {
		BitmapCache cache = CoreRig.boot().getBitmapCache();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 600 x 600 pixels: 1.4 MB in the cache
		Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

		cacheSize("2");
		// At a 2 MB limit two 1.4 MB pictures make 2.8 MB, which does not fit, so one must go; the
		// assertions expect the first inserted to be dropped.
		cache.insertBitmap("cover-1", png.toByteArray());
		cache.insertBitmap("cover-2", png.toByteArray());
		assertFalse(cache.hasBitmap("cover-1"));
		assertTrue(cache.hasBitmap("cover-2"));

		// With the setting emptied, cover-2 and a re-inserted cover-1 (2.8 MB together) both stay,
		// so the default limit is above 2.8 MB.
		cacheSize("");
		cache.insertBitmap("cover-1", png.toByteArray());
		assertTrue(cache.hasBitmap("cover-1"));
		assertTrue(cache.hasBitmap("cover-2"));
	}
}

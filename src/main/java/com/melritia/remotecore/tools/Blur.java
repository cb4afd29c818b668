package com.melritia.remotecore.tools;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurred copies for the now-playing background, and conversion to ARGB_8888.
 */
public class Blur {

	/**
	 * Blurs by shrinking the picture eightfold and stretching it back with filtering.
	 */
	public static RecyclingBitmapDrawable blurImage(Context context, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 8), Math.max(1, height / 8), true);
		Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
		return new RecyclingBitmapDrawable(context.getResources(), blurred);
	}

	public static Bitmap RGB565toARGB888(Bitmap bitmap) throws Exception {
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}
}

package com.melritia.remoteui.tools;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class ExpandTouchArea {
	/**
	 * Lets the parent pass touches up to extra pixels around the child on to the child. The child's
	 * bounds are read once the parent is laid out.
	 */
	public static void expandTouchArea(final View parent, final View child, final int extra) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				child.getHitRect(rect);
				rect.top -= extra;
				rect.bottom += extra;
				rect.left -= extra;
				rect.right += extra;
				parent.setTouchDelegate(new TouchDelegate(rect, child));
			}
		});
	}
}

/*
 * Relative layout that is always measured as a square whose side is the width it is given. A first
 * measure pass settles that width, then the children are measured with an exact size in both
 * directions.
 */
package com.melritia.remoteui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout. Height and Width are equal; the height follows the measured width.
 */
public class SquareLayout extends RelativeLayout
{
	public SquareLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SquareLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The default sizes are recorded first only so that getMeasuredWidth below returns the
		// width allowed by the parent.
		this.setMeasuredDimension(this.getDefaultSize(0, widthMeasureSpec), this.getDefaultSize(0, heightMeasureSpec));

		int size = 0;
		int width = this.getMeasuredWidth();

		// Height follows width
		size = width;

		int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		// Both specs are EXACTLY the width; for example, a width of 300 gives a 300 by 300 layout
		// whatever height was offered.
		super.onMeasure(newMeasureSpec, newMeasureSpec);
	}
}

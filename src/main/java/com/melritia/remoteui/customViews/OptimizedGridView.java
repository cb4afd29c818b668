/*
 * Grid view that, after each measure pass, pads its adapter's list with placeholder items so the
 * last row is always full. The column count comes from getNumColumns when a boolean resource says
 * it is available, and otherwise from reflection on a private field of GridView. Padding happens
 * only when the adapter implements OptimizedGridAdapter.
 */
package com.melritia.remoteui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.GridView;

import com.melritia.remoteui.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OptimizedGridView extends GridView
{
	public OptimizedGridView(Context context)
	{
		super(context);
	}

	public OptimizedGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OptimizedGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Contract for adapters that allow padding: expose and replace the list, supply a placeholder,
	 * and recognise one.
	 */
	public interface OptimizedGridAdapter<T>
	{
		public List<T> getItems();

		public void setItems(List<T> items);

		public T getNullItem();

		public boolean isNullItem(T item);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// fill last row with empty items to fill the width
		int numColumns = -1;
		if (getResources().getBoolean(R.bool.api11))
		{
			numColumns = getNumColumns();
		}
		else
		{
			try
			{
				// Reads the private column count by reflection; on any failure the stack trace is
				// printed and numColumns stays -1, so no padding is done.
				Field numColumnsField = GridView.class.getDeclaredField("mNumColumns");
				numColumnsField.setAccessible(true);
				numColumns = numColumnsField.getInt(this);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		if (numColumns != -1)
		{
			final Adapter adapter = getAdapter();
			if (!(adapter instanceof OptimizedGridAdapter<?>))
			{
				return;
			}

			// add null items if needed
			int items = adapter.getCount();
			// Example: 7 items in 3 columns gives mod 1, so 2 placeholders are added, making 9. On
			// the next measure the count is 9, mod is 0, and nothing more is added.
			int mod = items % numColumns;
			if (mod != 0)
			{
				int nulls = numColumns - mod;

				OptimizedGridAdapter optimizedAdapter = (OptimizedGridAdapter)adapter;
				// The items are copied into a new list, so the adapter's current list is never
				// changed in place.
				List<Object> objectsList = new ArrayList<Object>();
				objectsList.addAll(optimizedAdapter.getItems());

				for (int i = 0; i < nulls; ++i)
				{
					objectsList.add(optimizedAdapter.getNullItem());
				}

				optimizedAdapter.setItems(objectsList);
			}
		}
	}
}

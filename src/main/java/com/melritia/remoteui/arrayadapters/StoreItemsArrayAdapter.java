/*
 * Adapter that shows store entries in a single row layout. Each row shows the title and price of
 * its entry together with a fixed launcher icon, and caches its child views in a ViewHolder kept
 * in the row's tag.
 */
package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melritia.remotecore.types.StoreItem;
import com.melritia.remoteui.R;

import java.util.ArrayList;

public class StoreItemsArrayAdapter extends ArrayAdapter<StoreItem>
{
	public static class ViewHolder
	{
		public TextView storeItemTextView;
		public TextView storeItemPriceTextView;
		public ImageView storeItemImageView;
	}

	private LayoutInflater m_inflater;
	private Context m_context;

	/**
	 * There is only one row type, so every recycled row can be reused for any position.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

	public StoreItemsArrayAdapter(Context context)
	{
		super(new ArrayList<StoreItem>());
		m_context = context;
		m_inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position)
	{
		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder = null;

		if (view == null)
		{
			// The inflated row is given a holder once; later binds of the same row read it back
			// from the tag.
			view = m_inflater.inflate(R.layout.store_item_row, null);
			holder = new ViewHolder();

			holder.storeItemTextView = (TextView)view.findViewById(R.id.StoreItemTitleTextView);
			holder.storeItemImageView = (ImageView)view.findViewById(R.id.StoreItemIconImageView);
			holder.storeItemPriceTextView = (TextView)view.findViewById(R.id.StoreItemPriceTextView);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		StoreItem storeItem = m_data.get(position);
		holder.storeItemTextView.setText(storeItem.m_title);
		holder.storeItemPriceTextView.setText(storeItem.m_price);
		// The icon is the same fixed resource for every entry, whatever item it shows.
		holder.storeItemImageView.setImageResource(R.drawable.ic_launcher);

		return view;
	}

}

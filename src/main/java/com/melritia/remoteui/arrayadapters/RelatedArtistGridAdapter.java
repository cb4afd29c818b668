package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.tools.RecyclingImageView;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remoteui.R;
import com.melritia.remoteui.customViews.OptimizedGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for related artists that also satisfies the padding contract of OptimizedGridView.
 * A shared sentinel, NULL_ITEM, stands for padding cells; getView draws it as an empty bordered
 * cell and draws real entries with a name and a picture. setItems swaps the whole list and
 * refreshes the grid, which is what the grid's padding step calls.
 */
public class RelatedArtistGridAdapter extends BaseAdapter implements OptimizedGridView.OptimizedGridAdapter<RelatedArtistGridAdapter.RelatedArtist>
{
	public static class RelatedArtist
	{
		public boolean m_hasArtistPicture;
		public ArtistItem m_artistItem;
	}

	private List<RelatedArtist> m_items = new ArrayList<RelatedArtist>();
	private Context m_context;
	/**
	 * Shared sentinel for padding cells; isNullItem compares by identity, so only this exact
	 * instance counts as padding.
	 */
	public static RelatedArtist NULL_ITEM = new RelatedArtist();

	public RelatedArtistGridAdapter(Context ctx)
	{
		m_context = ctx;
	}

	@Override
	public int getCount()
	{
		return m_items.size();
	}

	@Override
	public RelatedArtist getItem(int position)
	{
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			final LayoutInflater layoutInflater = LayoutInflater.from(m_context);
			convertView = layoutInflater.inflate(R.layout.related_artist_item, null);
		}

		// No holder is kept; the three child views are looked up again on every bind.
		final RecyclingImageView imageView = (RecyclingImageView)convertView.findViewById(R.id.icon);
		final TextView textView = (TextView)convertView.findViewById(R.id.text);
		final View pressView = convertView.findViewById(R.id.press);

		RelatedArtist item = getItem(position);

		if (isNullItem(item))
		{
			// A padding cell keeps its border but hides its children with INVISIBLE rather than
			// GONE, so the cell keeps its full size.
			convertView.setBackgroundResource(R.drawable.grid_item_border);
			imageView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.INVISIBLE);
			pressView.setVisibility(View.INVISIBLE);
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			pressView.setVisibility(View.VISIBLE);

			convertView.setBackgroundResource(R.drawable.grid_item_border);

			// The default user picture is set first so that a recycled cell never shows the
			// previous artist when no usable picture is found.
			imageView.setImageResource(R.drawable.user);

			// get artist picture from core
			if (item.m_hasArtistPicture)
			{
				RecyclingBitmapDrawable bitmapDrawable = ItemsHelper.getPicture(item.m_artistItem.m_pictureUrl, PictureSize.Normal);

				// The fetched drawable is used only if it exists and still holds a valid bitmap;
				// otherwise the default picture stays.
				if (bitmapDrawable != null && bitmapDrawable.hasValidBitmap())
				{
					imageView.setImageDrawable(bitmapDrawable);
				}
			}

			textView.setText(item.m_artistItem.m_name);
		}

		return convertView;
	}

	@Override
	public List<RelatedArtist> getItems()
	{
		return m_items;
	}

	@Override
	public void setItems(List<RelatedArtist> items)
	{
		// The given list replaces the current one by reference, then the grid is told to redraw.
		m_items = items;
		notifyDataSetChanged();
	}

	@Override
	public RelatedArtist getNullItem()
	{
		return NULL_ITEM;
	}

	@Override
	public boolean isNullItem(RelatedArtist item)
	{
		return (item == NULL_ITEM);
	}
}

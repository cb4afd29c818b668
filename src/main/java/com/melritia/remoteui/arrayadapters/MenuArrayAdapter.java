/*
 * Backs a menu drawer list that mixes three kinds of rows: plain base items drawn as separators,
 * icon-and-name items, and items with an extra details line. getItemViewType sorts each entry into
 * one of the three types, and getView uses that type both to choose which layout to inflate and to
 * decide which fields to bind. Each inflated row keeps a ViewHolder in its tag, so a recycled row
 * skips the findViewById lookups. getItemFromActionId lets callers find an entry by its action id.
 */
package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melritia.remoteui.R;
import com.melritia.remoteui.types.MenuDrawerBaseItem;
import com.melritia.remoteui.types.MenuDrawerDetailsItem;
import com.melritia.remoteui.types.MenuDrawerItem;

import java.util.ArrayList;

public class MenuArrayAdapter extends ArrayAdapter<MenuDrawerBaseItem>
{
	/**
	 * View type ids; the list expects each value to lie in 0 to TYPE_MAX_COUNT - 1, so a new type
	 * must be added below TYPE_MAX_COUNT.
	 */
	private static final int TYPE_BASE_ITEM = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_ITEM_DETAILS = 2;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM_DETAILS + 1;

	private LayoutInflater m_inflater;
	private Context m_context;

	public static class ViewHolder
	{
		public TextView menuItemTextView;
		public TextView menuItemDetailsTextView;
		public ImageView menuItemImageView;
	}

	public MenuArrayAdapter(Context context)
	{
		super(new ArrayList<MenuDrawerBaseItem>());

		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_context = context;
	}

	/**
	 * Linear scan that returns the first entry whose action id matches, or null if none does,
	 * including when the list is empty.
	 */
	public Object getItemFromActionId(int actionId)
	{
		for (MenuDrawerBaseItem item : m_data)
		{
			if (item.getActionId() == actionId)
			{
				return item;
			}
		}

		return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		Object obj = m_data.get(position);
		// The details type is tested first, so an entry that matches both classes is always
		// treated as a details row.
		if (obj instanceof MenuDrawerDetailsItem)
		{
			return TYPE_ITEM_DETAILS;
		}

		if (obj instanceof MenuDrawerItem)
		{
			return TYPE_ITEM;
		}

		return TYPE_BASE_ITEM;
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
		// A holder is made only for newly inflated rows; otherwise the one stored in the tag is
		// reused.
		ViewHolder holder = null;
		int type = getItemViewType(position);

		if (view == null)
		{
			if (type == TYPE_ITEM)
			{
				view = m_inflater.inflate(R.layout.menu_drawer_row, null);
			}
			else if (type == TYPE_ITEM_DETAILS)
			{
				view = m_inflater.inflate(R.layout.menu_drawer_details_row, null);
			}
			else
			{
				view = m_inflater.inflate(R.layout.menu_drawer_separtor_row, null);
			}

			holder = new ViewHolder();

			// Separator rows get an empty holder with all fields null, and the binding below never
			// touches them.
			if (type == TYPE_ITEM || type == TYPE_ITEM_DETAILS)
			{
				holder.menuItemTextView = (TextView)view.findViewById(R.id.MenuItemTextView);
				holder.menuItemImageView = (ImageView)view.findViewById(R.id.MenuItemImageView);

				if (type == TYPE_ITEM_DETAILS)
				{
					holder.menuItemDetailsTextView = (TextView)view.findViewById(R.id.MenuItemDetailsTextView);
				}
			}

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		if (type == TYPE_ITEM)
		{
			MenuDrawerItem item = (MenuDrawerItem)m_data.get(position);
			// An icon id of 0 means no icon, so the image is hidden instead of being given
			// resource 0.
			if (item.getIconId() != 0)
			{
				holder.menuItemImageView.setVisibility(View.VISIBLE);
				holder.menuItemImageView.setImageResource(item.getIconId());
			}
			else
			{
				// Visibility is set in both branches because a recycled row may still carry the
				// state of the item it showed before.
				holder.menuItemImageView.setVisibility(View.GONE);
			}

			if (item.getName() != null)
			{
				holder.menuItemTextView.setVisibility(View.VISIBLE);
				holder.menuItemTextView.setText(item.getName());
			}
			else
			{
				holder.menuItemTextView.setVisibility(View.GONE);
			}

			if (item.getColor() != null)
			{
				holder.menuItemTextView.setTextColor(item.getColor());
			}
			else
			{
				// The default colour is reapplied whenever the item has none, so a colour from a
				// previously shown item does not linger.
				holder.menuItemTextView.setTextColor(m_context.getResources().getColor(android.R.color.primary_text_light));
			}
		}
		else if (type == TYPE_ITEM_DETAILS)
		{
			MenuDrawerDetailsItem item = (MenuDrawerDetailsItem)m_data.get(position);
			// Unlike plain items, details rows always set the icon and name with no check for a
			// zero id or a null name.
			holder.menuItemImageView.setImageResource(item.getIconId());
			holder.menuItemTextView.setText(item.getName());
			holder.menuItemDetailsTextView.setText(item.getDetails());
			if (item.getColor() != null)
			{
				holder.menuItemDetailsTextView.setTextColor(item.getColor());
				holder.menuItemTextView.setTextColor(item.getColor());
			}
			else
			{
				holder.menuItemDetailsTextView.setTextColor(m_context.getResources().getColor(android.R.color.primary_text_light));
				holder.menuItemTextView.setTextColor(m_context.getResources().getColor(android.R.color.primary_text_light));
			}
		}

		return view;
	}
}

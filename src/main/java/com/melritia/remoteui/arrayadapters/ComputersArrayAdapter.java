/*
 * Shows Client entries as list rows, each with the client's name and a fixed monitor icon. getView
 * inflates computer_row only when no recycled view is offered, and caches the two child views in a
 * ViewHolder stored as the view's tag, so recycled rows skip the lookups. All rows share one view
 * type.
 */
package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melritia.remotecore.types.Client;
import com.melritia.remoteui.R;

import java.util.ArrayList;

public class ComputersArrayAdapter extends ArrayAdapter<Client> {
	private Context m_context;
	private LayoutInflater m_inflater = null;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    public static class ViewHolder {
		public ImageView computerIconImageView;
		public TextView computerTextView;
    }
	
	public ComputersArrayAdapter(Context context) {
		super(new ArrayList<Client>());
		m_context=context;
		m_inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent ) {
		View vi=convertView;
		ViewHolder holder;
		
		// A null convertView means the list has no row to recycle; otherwise the tag set here on
		// first inflation already holds the cached views.
		if(convertView==null) {
			vi = m_inflater.inflate(R.layout.computer_row, null);
			holder = new ViewHolder();
			holder.computerTextView = (TextView) vi.findViewById(R.id.ComputerTextView); 
			holder.computerIconImageView = (ImageView) vi.findViewById(R.id.ComputerIconImageView); 			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		// Indexes the list directly, unlike the base getItem, so position must lie within the
		// data.
		Client client = m_data.get(position);
		
		holder.computerTextView.setText(client.m_name);
		holder.computerIconImageView.setImageResource(R.drawable.ic_action_monitor_black);
		
		return vi;
	}
	
    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    /**
     * Must cover every value getItemViewType returns; one type here, TYPE_ITEM.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
}

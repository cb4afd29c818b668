/*
 * Shows DiagnosticItem entries as rows with a label and a status text, using the same
 * recycled-view and ViewHolder scheme as the other adapters. For each row it asks SyncActionBus
 * for an extended description through GetDiagnosticTextSyncAction and, when one comes back, shows
 * it in place of the item's value. Status text is green for successful items and amber and
 * underlined for failed ones.
 */
package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.GetDiagnosticTextSyncAction;
import com.melritia.remotecore.types.DiagnosticItem;
import com.melritia.remoteui.R;

import java.util.ArrayList;

public class DiagnosticItemsArrayAdapter extends ArrayAdapter<DiagnosticItem> {
	private Context m_context;
	private LayoutInflater m_inflater = null;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    public static class ViewHolder {
		public TextView diagnosticItemNameTextView;
		public TextView diagnosticItemStatusTextView;
    }
	
	public DiagnosticItemsArrayAdapter(Context context) {
		super(new ArrayList<DiagnosticItem>());
		m_context=context;
		m_inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent ) {
		View vi=convertView;
		ViewHolder holder;
		
		if(convertView==null) {
			vi = m_inflater.inflate(R.layout.diagnostic_item_row, null);
			holder = new ViewHolder();
			holder.diagnosticItemNameTextView = (TextView) vi.findViewById(R.id.DiagnosticItemNameTextView); 
			holder.diagnosticItemStatusTextView = (TextView) vi.findViewById(R.id.DiagnosticItemStatusTextView); 
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		DiagnosticItem diagnosticItem = m_data.get(position);
		
		holder.diagnosticItemNameTextView.setText(diagnosticItem.m_label);
		// The raw value is set first so the row still shows a status when the extended lookup
		// below yields nothing or fails.
		holder.diagnosticItemStatusTextView.setText(diagnosticItem.m_value);
		
		// Any exception from building or dispatching the action is swallowed, which leaves the raw
		// value in place.
		try {
		// get extended description
			GetDiagnosticTextSyncAction diagnosticTextAction=new GetDiagnosticTextSyncAction(m_context, diagnosticItem);
			SyncActionBus.getDefault().call(diagnosticTextAction);
			// A null m_text means there is no extended description, so the value already set
			// stays.
			if (diagnosticTextAction.m_text!=null) {
				holder.diagnosticItemStatusTextView.setText(diagnosticTextAction.m_text);
			}
		} catch (Exception e) {
		}

		// The underline is cleared before the status check because a recycled view may still carry
		// the underline from a failed item it showed earlier.
		holder.diagnosticItemStatusTextView.setPaintFlags(holder.diagnosticItemStatusTextView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
		// Failed items get amber text plus an underline; successful items get green text with no
		// underline.
		if (diagnosticItem.m_success == false) {
			holder.diagnosticItemStatusTextView.setTextColor(Color.parseColor("#ffc031"));
			holder.diagnosticItemStatusTextView.setPaintFlags(holder.diagnosticItemStatusTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			holder.diagnosticItemStatusTextView.setTextColor(Color.parseColor("#2acb2a"));
		}
		
		return vi;
	}
	
    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
}

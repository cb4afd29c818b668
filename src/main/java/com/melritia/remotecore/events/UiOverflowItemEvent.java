/*
 * Carries the adapter, the row position and the views of an overflow click. A receiver can fetch
 * the row's item through the adapter at that position.
 */
package com.melritia.remotecore.events;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Item on the more/overflow button was clicked
 * 
 */
public class UiOverflowItemEvent {
	public BaseAdapter m_baseAdapter;
	/**
	 * Index into m_baseAdapter, valid only while the adapter's data is unchanged.
	 */
	public int m_position;
	public View m_view;
	public View m_parentView;

	public UiOverflowItemEvent(final BaseAdapter baseAdapter,
			final int position, final View view, final View parentView) {
		m_baseAdapter = baseAdapter;
		m_position = position;
		m_view = view;
		m_parentView = parentView;
	}
}

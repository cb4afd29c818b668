package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the DragSortListView library's controller: a touch on a row's drag handle starts a
 * drag (ON_DOWN), a sideways fling removes the row (FLING_REMOVE). The dragged row is tinted with
 * the background colour while it moves.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
	public static final int ON_DOWN = 0;
	public static final int FLING_REMOVE = 1;

	private DragSortListView m_listView;
	private GestureDetector m_gestureDetector;
	private int m_dragHandleId;
	private boolean m_removeEnabled;
	private boolean m_sortEnabled;
	private int m_backgroundColor;
	private int m_dragInitMode = ON_DOWN;
	private int m_removeMode = FLING_REMOVE;
	private boolean m_dragging;

	public DragSortController(DragSortListView listView) {
		m_listView = listView;
		m_gestureDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!m_removeEnabled || m_removeMode != FLING_REMOVE || e1 == null
						|| Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				m_listView.removeRow(m_listView.pointToPosition((int) e1.getX(), (int) e1.getY()));
				return true;
			}
		});
	}

	public void setDragHandleId(int id) {
		m_dragHandleId = id;
	}

	public void setRemoveEnabled(boolean enabled) {
		m_removeEnabled = enabled;
	}

	public void setSortEnabled(boolean enabled) {
		m_sortEnabled = enabled;
	}

	public void setBackgroundColor(int color) {
		m_backgroundColor = color;
	}

	public void setDragInitMode(int mode) {
		m_dragInitMode = mode;
	}

	public void setRemoveMode(int mode) {
		m_removeMode = mode;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				int position = m_listView.pointToPosition((int) event.getX(), (int) event.getY());
				m_dragging = m_sortEnabled && m_dragInitMode == ON_DOWN && onDragHandle(position, event)
						&& m_listView.startDrag(position, event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_dragging) {
					m_listView.dragTo(event.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging) {
					m_dragging = false;
					m_listView.stopDrag(event.getX(), event.getY());
					return true;
				}
				break;
		}
		return m_gestureDetector.onTouchEvent(event) || m_dragging;
	}

	/**
	 * True when the touch falls on the handle view of the row at that position.
	 */
	private boolean onDragHandle(int position, MotionEvent event) {
		if (position == DragSortListView.INVALID_POSITION)
			return false;
		View row = m_listView.getChildAt(position - m_listView.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(m_dragHandleId);
		if (handle == null)
			return false;
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		for (View v = handle; v != m_listView; v = (View) v.getParent())
			rect.offset(v.getLeft(), v.getTop());
		return rect.contains((int) event.getX(), (int) event.getY());
	}

	@Override
	public View onCreateFloatView(int position) {
		View row = m_listView.getChildAt(position - m_listView.getFirstVisiblePosition());
		if (row != null)
			row.setBackgroundColor(m_backgroundColor);
		return row;
	}

	@Override
	public void onDestroyFloatView(View floatView) {
	}
}

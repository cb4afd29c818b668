package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the DragSortListView library widget: a ListView whose rows can be dragged to a new
 * place (DropListener) or flung away (RemoveListener). The touches are read by a DragSortController
 * set as the list's touch listener.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * Gives the view that follows the finger while a row is dragged, and takes it back at the end.
	 */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDestroyFloatView(View floatView);
	}

	private DropListener m_dropListener;
	private RemoveListener m_removeListener;
	private FloatViewManager m_floatViewManager;
	private boolean m_dragEnabled;
	private int m_dragFrom = INVALID_POSITION;
	private float m_dragStartY;
	private View m_floatView;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		m_dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		m_removeListener = removeListener;
	}

	public void setFloatViewManager(FloatViewManager floatViewManager) {
		m_floatViewManager = floatViewManager;
	}

	public void setDragEnabled(boolean dragEnabled) {
		m_dragEnabled = dragEnabled;
	}

	boolean startDrag(int position, float y) {
		if (!m_dragEnabled || m_dropListener == null || position == INVALID_POSITION)
			return false;
		m_dragFrom = position;
		m_dragStartY = y;
		if (m_floatViewManager != null)
			m_floatView = m_floatViewManager.onCreateFloatView(position);
		return true;
	}

	void dragTo(float y) {
		if (m_floatView != null)
			m_floatView.setTranslationY(y - m_dragStartY);
	}

	/**
	 * Drops the dragged row on the row under y: above the first row means the top, below the last
	 * row the bottom.
	 */
	void stopDrag(float x, float y) {
		if (m_floatView != null) {
			m_floatView.setTranslationY(0);
			m_floatViewManager.onDestroyFloatView(m_floatView);
			m_floatView = null;
		}
		int to = pointToPosition((int) x, (int) y);
		if (to == INVALID_POSITION)
			to = (y < 0 || getChildCount() == 0 || y < getChildAt(0).getTop()) ? 0 : getCount() - 1;
		int from = m_dragFrom;
		m_dragFrom = INVALID_POSITION;
		m_dropListener.drop(from, to);
	}

	void removeRow(int position) {
		if (m_removeListener != null && position != INVALID_POSITION)
			m_removeListener.remove(position);
	}
}

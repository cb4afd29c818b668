package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for ActionBar-PullToRefresh's layout, backed by the support library's SwipeRefreshLayout:
 * releasing a pull of its list past the threshold starts the spinner and calls the listener at
 * once; the spinner shows until setRefreshComplete().
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {
	private uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener m_refreshListener;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setRefreshListener(uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener refreshListener) {
		m_refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean wasRefreshing = isRefreshing();
		boolean handled = super.onTouchEvent(event);
		if (!wasRefreshing && isRefreshing() && m_refreshListener != null)
			m_refreshListener.onRefreshStarted(this);
		return handled;
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}
}

package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for ActionBar-PullToRefresh's listener: called when the user pulls the view down.
 */
public interface OnRefreshListener {
	void onRefreshStarted(View view);
}

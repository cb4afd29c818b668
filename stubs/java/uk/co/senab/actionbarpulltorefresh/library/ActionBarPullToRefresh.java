package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's set-up: from(activity).allChildrenArePullable()
 * .listener(l).setup(layout) makes a pull on the layout call l.onRefreshStarted(layout).
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener m_listener;

		/**
		 * The layout's child is the pullable view, so nothing more is needed.
		 */
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			m_listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setRefreshListener(m_listener);
		}
	}
}

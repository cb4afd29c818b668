package com.melritia.remoteui.types;

/**
 * A drawer row: its action id and its place in the drawer. Plain instances are drawn as separators.
 */
public class MenuDrawerBaseItem {
	private int m_actionId;
	private int m_position;

	public MenuDrawerBaseItem(int actionId, int position) {
		m_actionId = actionId;
		m_position = position;
	}

	public int getActionId() {
		return m_actionId;
	}

	/**
	 * Sort key of the drawer: lower positions come first.
	 */
	public int getPosition() {
		return m_position;
	}
}

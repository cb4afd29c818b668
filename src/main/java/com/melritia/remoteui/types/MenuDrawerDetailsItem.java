package com.melritia.remoteui.types;

/**
 * A drawer row with a second line of details under its name.
 */
public class MenuDrawerDetailsItem extends MenuDrawerItem {
	private String m_details;

	public MenuDrawerDetailsItem(int iconId, String name, String details, int actionId, int position) {
		super(iconId, name, actionId, position);
		m_details = details;
	}

	public String getDetails() {
		return m_details;
	}

	public void setDetails(String details) {
		m_details = details;
	}
}

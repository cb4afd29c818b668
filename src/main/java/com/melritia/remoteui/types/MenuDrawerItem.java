package com.melritia.remoteui.types;

/**
 * A drawer row with an icon (0 for none) and a name; a null colour keeps the default text colour.
 */
public class MenuDrawerItem extends MenuDrawerBaseItem {
	private int m_iconId;
	private String m_name;
	private Integer m_color;

	public MenuDrawerItem(int iconId, String name, int actionId, int position) {
		super(actionId, position);
		m_iconId = iconId;
		m_name = name;
	}

	public int getIconId() {
		return m_iconId;
	}

	public String getName() {
		return m_name;
	}

	public Integer getColor() {
		return m_color;
	}

	public void setColor(Integer color) {
		m_color = color;
	}
}

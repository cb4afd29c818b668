// Stand-in for Tag Manager's container holder. No container server exists, so refresh keeps the
// container loaded from the app's default container resource.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {
	private final Container m_container;
	private final Status m_status;

	ContainerHolder(Container container, Status status) {
		m_container = container;
		m_status = status;
	}

	public Container getContainer() {
		return m_container;
	}

	public Status getStatus() {
		return m_status;
	}

	public void refresh() {
	}
}

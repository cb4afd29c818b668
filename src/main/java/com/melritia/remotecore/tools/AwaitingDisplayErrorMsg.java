package com.melritia.remotecore.tools;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.DisplayErrorMsgAction;
import com.melritia.remotecore.events.ApplicationVisibleEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the error message of a screen that closed, and posts it again once the next screen is
 * visible, so that screen shows it.
 */
public class AwaitingDisplayErrorMsg {
	private RemoteCoreService m_service;
	private String m_msg;
	private DisplayErrorMsgAction m_reposted;

	public AwaitingDisplayErrorMsg(RemoteCoreService service) {
		m_service = service;
		m_service.getEventBus().register(this);
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public synchronized void onDisplayErrorMsgAction(DisplayErrorMsgAction action) {
		if (action != m_reposted) {
			m_msg = action.m_msg;
		}
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onApplicationVisibleEvent(ApplicationVisibleEvent event) {
		DisplayErrorMsgAction action;
		synchronized (this) {
			if (m_msg == null) {
				return;
			}
			action = m_reposted = new DisplayErrorMsgAction(m_msg);
			m_msg = null;
		}
		m_service.getEventBus().post(action);
	}
}

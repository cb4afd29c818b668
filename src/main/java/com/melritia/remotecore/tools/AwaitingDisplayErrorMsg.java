package com.melritia.remotecore.tools;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.DisplayErrorMsgAction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the error message of a screen that closed, until the next screen takes it to show it.
 */
public class AwaitingDisplayErrorMsg {
	private RemoteCoreService m_service;
	private String m_msg;

	public AwaitingDisplayErrorMsg(RemoteCoreService service) {
		m_service = service;
		m_service.getEventBus().register(this);
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public synchronized void onDisplayErrorMsgAction(DisplayErrorMsgAction action) {
		m_msg = action.m_msg;
	}

	/**
	 * Returns the awaiting message, or null, and forgets it.
	 */
	public synchronized String takeMsg() {
		String msg = m_msg;
		m_msg = null;
		return msg;
	}
}

/*
 * Like DontAskBuyAction, carries one boolean m_dontAsk set from the constructor.
 */
package com.melritia.remotecore.actions;

public class DontAskRateAction {
	public boolean m_dontAsk;
	public DontAskRateAction(boolean dontAsk) {
		m_dontAsk = dontAsk;
	}
}

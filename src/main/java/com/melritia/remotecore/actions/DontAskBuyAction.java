/*
 * Carries one boolean, m_dontAsk, taken straight from the constructor argument.
 */
package com.melritia.remotecore.actions;

public class DontAskBuyAction {
    public boolean m_dontAsk;
    public DontAskBuyAction(boolean dontAsk) {
        m_dontAsk = dontAsk;
    }
}

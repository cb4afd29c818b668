/*
 * Holds the message builder by reference, so any receiver can still change the same builder the
 * sender holds.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericMsg;

public class ClientMessageEvent {

	public HGenericMsg.Builder m_genericMsgBuilder;
	
	public ClientMessageEvent(HGenericMsg.Builder genericMsgBuilder)
	{
		m_genericMsgBuilder = genericMsgBuilder;
	}
}

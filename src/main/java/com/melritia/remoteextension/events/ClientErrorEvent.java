/*
 * Plain event object carrying a client id, a list of protocol status values and a message, all in
 * public fields set by the constructor.
 */
package com.melritia.remoteextension.events;

import com.melritia.Hermes.proto.HermesProtocol;

import java.util.List;

public class ClientErrorEvent
{
    public String m_clientId;
    public List<HermesProtocol.HGenericStatus> m_status;
    public String m_message;

    public ClientErrorEvent(String clientId, List<HermesProtocol.HGenericStatus> status, String message)
    {
        m_clientId = clientId;
        m_status = status;
        m_message = message;
    }
}

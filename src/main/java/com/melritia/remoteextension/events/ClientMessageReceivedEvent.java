/*
 * Plain event object carrying a client id, an integer keyword and the raw message bytes in public
 * fields.
 */
package com.melritia.remoteextension.events;

public class ClientMessageReceivedEvent
{
    public String m_clientId;
    public int m_keyword;
    public byte[] m_message;

    public ClientMessageReceivedEvent(String clientId, int keyword, byte[] message)
    {
        m_clientId = clientId;
        m_keyword = keyword;
        m_message = message;
    }
}

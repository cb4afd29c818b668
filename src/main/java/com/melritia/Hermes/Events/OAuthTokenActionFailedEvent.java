/*
 * Groups a service name, an action string and a status. The status lands in a field named
 * m_statusCode, whereas the other status-carrying classes here use m_status.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class OAuthTokenActionFailedEvent {
    public String m_serviceName;
    public String m_action;
    public HGenericStatus m_statusCode;

    public OAuthTokenActionFailedEvent(String serviceName, String action, HGenericStatus status) {
        m_serviceName = serviceName;
        m_action = action;
        m_statusCode = status;
    }
}

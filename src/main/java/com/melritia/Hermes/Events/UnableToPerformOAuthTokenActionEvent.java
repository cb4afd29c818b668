/*
 * Groups a service name, an action and a status, the same shape as the OAuth failure class. Unlike
 * that class, the status field here is named m_status.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class UnableToPerformOAuthTokenActionEvent {
    public String m_serviceName;
    public String m_action;
    public HGenericStatus m_status;
    
    public UnableToPerformOAuthTokenActionEvent(String serviceName, String action, HGenericStatus status) {
        m_serviceName = serviceName;
        m_action = action;
        m_status = status;
    }
}

/*
 * Carries a single status object, held by reference without validation, in a public field.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

public class GetClientsLocationFailedEvent {
    public HGenericStatus m_status;

    public GetClientsLocationFailedEvent(HGenericStatus status) {
        m_status = status;
    }
}

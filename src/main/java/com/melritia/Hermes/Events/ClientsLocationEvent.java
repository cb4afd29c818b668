/*
 * Wraps a location reply object by reference in a public field; the constructor neither copies it
 * nor checks it for null.
 */
package com.melritia.Hermes.Events;

import com.melritia.Hermes.proto.HermesProtocol.HGetClientsLocationReply;

public class ClientsLocationEvent {
    public HGetClientsLocationReply m_getClientsLocationReply;

    public ClientsLocationEvent(HGetClientsLocationReply getClientsLocationReply) {
        m_getClientsLocationReply = getClientsLocationReply;
    }
}

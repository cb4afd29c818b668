/*
 * Has no data; its empty constructor makes no changes.
 */
package com.melritia.Hermes.Events;

public class ServerConnectedEvent {
    public ServerConnectedEvent() {
        
    }
}

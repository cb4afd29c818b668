/*
 * Holds no data; its class type is the only thing it conveys.
 */
package com.melritia.Hermes.Events;

public class ServerDisconnectedEvent {
    
    public ServerDisconnectedEvent() {
        
    }
}

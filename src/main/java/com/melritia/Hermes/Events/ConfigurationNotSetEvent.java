/*
 * Holds no data; its explicit constructor does nothing beyond what the default would do.
 */
package com.melritia.Hermes.Events;

public class ConfigurationNotSetEvent {
    
    public ConfigurationNotSetEvent()
    {
        
    }
}

/*
 * Carries one long value in a public field, assigned directly from the constructor argument.
 */
package com.melritia.Hermes.Events;

public class DeviceLastAuthTimeChangedEvent {
    public long m_deviceLastAuthTime;
    
    public DeviceLastAuthTimeChangedEvent(long deviceLastAuthTime)
    {
        m_deviceLastAuthTime = deviceLastAuthTime;
    }

}

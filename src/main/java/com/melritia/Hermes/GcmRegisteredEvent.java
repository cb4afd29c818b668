package com.melritia.Hermes;

/**
 * Posted when the push service gives the device a registration id.
 */
public class GcmRegisteredEvent {
    public GcmRegisteredEvent() {
    }
}

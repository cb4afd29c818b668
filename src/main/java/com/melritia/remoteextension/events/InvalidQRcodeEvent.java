package com.melritia.remoteextension.events;

/**
 * posted when invalid code was scanned
 */
public class InvalidQRcodeEvent
{
    /**
     * Carries no data; the event type alone is the signal.
     */
    public InvalidQRcodeEvent()
    {
    }
}

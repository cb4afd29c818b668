/*
 * Holds no data; the class type alone is the signal it carries.
 */
package com.melritia.Hermes.Events;

public class CheckClientsLocationEvent {
    public CheckClientsLocationEvent()  {
    }
}

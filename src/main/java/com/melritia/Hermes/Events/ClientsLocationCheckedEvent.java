/*
 * Empty type whose class identity is its only content.
 */
package com.melritia.Hermes.Events;

public class ClientsLocationCheckedEvent {

}

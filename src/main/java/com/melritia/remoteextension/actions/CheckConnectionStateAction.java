/*
 * An action type with no fields, identified only by its class.
 */
package com.melritia.remoteextension.actions;

public class CheckConnectionStateAction {
}

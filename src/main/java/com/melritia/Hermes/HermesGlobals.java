/*
 * Holds a single shared constant, TAG, a fixed name string.
 */
package com.melritia.Hermes;

public class HermesGlobals {
    public static final String TAG = "Hermes";
}

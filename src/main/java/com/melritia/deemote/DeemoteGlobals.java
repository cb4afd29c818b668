/*
 * Declares one shared constant: the tag string "Deemote".
 */
package com.melritia.deemote;

public class DeemoteGlobals {
    public static final String TAG = "Deemote";
}

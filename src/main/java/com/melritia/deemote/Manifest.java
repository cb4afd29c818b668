/*
 * Declares the package's custom C2D_MESSAGE permission name as a constant string.
 */
package com.melritia.deemote;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melritia.deemote.permission.C2D_MESSAGE";
    }
}

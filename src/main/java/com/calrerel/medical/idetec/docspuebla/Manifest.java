/*
 * Exposes the app's C2D_MESSAGE permission name as a constant under a nested permission class.
 */
package com.calrerel.medical.idetec.docspuebla;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.calrerel.medical.idetec.docspuebla.permission.C2D_MESSAGE";
    }

}

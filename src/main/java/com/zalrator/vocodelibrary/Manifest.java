/*
 * Exposes one permission name string through a nested permission class.
 */
package com.zalrator.vocodelibrary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrator.scaryvocoder.permission.C2D_MESSAGE";
    }
}

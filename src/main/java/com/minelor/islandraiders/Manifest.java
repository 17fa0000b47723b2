/*
 * Holds the custom cloud-to-device message permission name for this package.
 */
package com.minelor.islandraiders;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minelor.islandraiders.permission.C2D_MESSAGE";
    }
}

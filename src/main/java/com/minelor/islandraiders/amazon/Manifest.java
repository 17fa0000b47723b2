/*
 * Holds the cloud-to-device message permission name for the amazon package.
 */
package com.minelor.islandraiders.amazon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minelor.islandraiders.amazon.permission.C2D_MESSAGE";
    }
}

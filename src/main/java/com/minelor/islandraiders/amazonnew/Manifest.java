/*
 * Holds the message permission name; its string carries the amazon package prefix, not amazonnew.
 */
package com.minelor.islandraiders.amazonnew;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minelor.islandraiders.amazon.permission.C2D_MESSAGE";
    }
}

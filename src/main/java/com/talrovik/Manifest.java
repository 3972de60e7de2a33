/*
 * Holds the custom permission name string used for C2D messaging.
 */
package com.talrovik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talrovik.permission.C2D_MESSAGE";
    }
}

/*
 * Exposes one permission name as a compile-time string constant for other code.
 */
package com.jalranor.altimetro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalranor.altimetrofree.permission.C2D_MESSAGE";
    }
}

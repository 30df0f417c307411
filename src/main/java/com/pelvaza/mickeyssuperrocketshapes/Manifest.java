/*
 * Holds the custom C2D_MESSAGE permission name as a string constant, so code can pass it to raw
 * permission checks.
 */
package com.pelvaza.mickeyssuperrocketshapes;

public final class Manifest {
    public static final class permission {
        /**
         * <p>This is generated from your <permission> permission
         * declaration name field for interoperability with
         * raw permission checks.
         */
        public static final String C2D_MESSAGE="com.pelvaza.mickeyssuperrocketshapes.permission.C2D_MESSAGE";
    }
}

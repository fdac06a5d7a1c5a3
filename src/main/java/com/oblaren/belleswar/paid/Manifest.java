/*
 * Exposes the C2D_MESSAGE permission name as a compile-time constant.
 */
package com.oblaren.belleswar.paid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.unitygames.gcm.permission.C2D_MESSAGE";
    }
}

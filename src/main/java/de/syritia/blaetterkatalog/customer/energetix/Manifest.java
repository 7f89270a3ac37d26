/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package de.syritia.blaetterkatalog.customer.energetix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.syritia.blaetterkatalog.customer.energetix.permission.C2D_MESSAGE";
    }
}

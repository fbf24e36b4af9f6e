/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.lanmeza.cspire.android;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.lanmeza.cspire.android.permission.C2D_MESSAGE";
    }
}

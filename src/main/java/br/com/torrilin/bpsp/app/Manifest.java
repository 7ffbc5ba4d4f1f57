/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package br.com.torrilin.bpsp.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.torrilin.bpsp.app.permission.C2D_MESSAGE";
    }
}

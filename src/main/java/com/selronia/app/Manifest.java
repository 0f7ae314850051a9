/*
 * Holds the app's custom permission name as a string constant for other code to reference.
 */
package com.selronia.app;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.selronia.app.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}

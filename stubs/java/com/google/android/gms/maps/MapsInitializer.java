/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (no usable
 * package here): the stand-in maps need no set-up, so it answers 0 (success).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}

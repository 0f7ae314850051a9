/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (no usable package
 * here): where CameraUpdateFactory says the camera goes; zoom is NaN when it stays.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

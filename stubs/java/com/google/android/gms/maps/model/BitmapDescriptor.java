/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (no usable
 * package here): names the drawable resource a marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

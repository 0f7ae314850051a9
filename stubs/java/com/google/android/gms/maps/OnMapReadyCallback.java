/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (no usable
 * package here): the callback that MapView and SupportMapFragment hand their GoogleMap to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

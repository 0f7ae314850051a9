/*
 * Holds one address with its coordinates, a display name and a favourite flag. The name and the
 * flag can be changed after construction, while the address text and the position stay as they
 * were given.
 */
package com.selronia.app.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * An address searched or saved by the user. Favourites carry a name and show in the drawer.
 */
public class MyAddress {
    private String address, name;
    private double lat, lng;
    private boolean favourite;

    public MyAddress(String address, double lat, double lng, String name, boolean favourite) {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.favourite = favourite;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on each call from the two stored doubles, so no LatLng instance is kept
     * in the object.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public String getName() {
        return name;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setName(String name) {
        this.name = name;
    }
}

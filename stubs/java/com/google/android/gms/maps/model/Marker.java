/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (no usable package
 * here): a marker kept in its GoogleMap stand-in's markers list until removed or cleared. The public
 * icon field is the stand-in's test hook: a test reads there which drawable the marker shows.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private boolean draggable;
    public BitmapDescriptor icon;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Used when the marker is dragged; the map's drag listener then reads the new position. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}

// Stand-in for Google Maps' Marker (see MapView): a marker on its map until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public float getRotation() {
        return options.rotation;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
    }

    /**
     * Does nothing here; Google Maps opens the marker's info window.
     */
    public void showInfoWindow() {}

    public void remove() {
        map.remove(this);
    }
}

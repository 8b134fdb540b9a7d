package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Plain stand-in for the Google Maps Android API v2 class Marker; it is not drawn, only kept in
 * its map's marker list.
 */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> mapMarkers;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.options = options;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}

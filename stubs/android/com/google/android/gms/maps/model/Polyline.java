package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Google Maps Android API v2 class Polyline; it is not drawn, only kept in
 * its map's polyline list.
 */
public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> mapPolylines;

    /** Made by GoogleMap.addPolyline; mapPolylines is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.mapPolylines = mapPolylines;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}

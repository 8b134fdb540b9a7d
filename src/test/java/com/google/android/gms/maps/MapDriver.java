/*
 * Gives tests access to GoogleMap's package-level fields, which is why this class sits in the same
 * package. It returns the marker, circle and polyline lists and the map type, finds markers by
 * title, and runs the listeners and adapter the app registered.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Plays the renderer's and the user's part on the Maps stand-in for tests: what the map holds, and
 * taps on markers and info windows.
 */
public class MapDriver {

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }

    public static List<Circle> circles(GoogleMap map) {
        return map.circles;
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return map.polylines;
    }

    public static int mapType(GoogleMap map) {
        return map.mapType;
    }

    public static Marker markerTitled(GoogleMap map, String title) {
        // Returns the first marker with that title, or null if none matches; a marker with a null
        // title never matches.
        for (Marker marker : map.markers) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    /**
     * Taps a marker. Unless its click listener consumes the tap, the map centres on the marker and
     * returns the info window view the app's adapter builds for it.
     */
    public static View tapMarker(GoogleMap map, Marker marker) {
        if (map.onMarkerClickListener != null && map.onMarkerClickListener.onMarkerClick(marker)) return null;
        // The camera move keeps the current zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
        // Only getInfoWindow is called, so a null from it is returned as is, and getInfoContents
        // is never used here.
        return map.infoWindowAdapter.getInfoWindow(marker);
    }

    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }
}

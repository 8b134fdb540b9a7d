package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Plain stand-in for the Google Maps Android API v2 class CameraUpdateFactory; bounds are fitted
 * by a simple degrees-per-zoom rule, ignoring padding and view size.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /**
     * Padding and view size are ignored here, unlike in the Maps API; 0.5° spans give zoom 9, as
     * 360/2^9 ≈ 0.70.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        int zoom = 21;
        while (zoom > 0) {
            double degrees = 360.0 / Math.pow(2, zoom);
            if (latSpan <= degrees && lngSpan <= degrees) {
                break;
            }
            zoom--;
        }
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
    }
}

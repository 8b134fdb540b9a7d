package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps Android API v2 class CameraPosition; only target and zoom.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

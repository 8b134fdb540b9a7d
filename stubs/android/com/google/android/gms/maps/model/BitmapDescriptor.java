package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps Android API v2 class BitmapDescriptor; it only holds a drawable resource id.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps Android API v2 class BitmapDescriptorFactory; no bitmap is loaded.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

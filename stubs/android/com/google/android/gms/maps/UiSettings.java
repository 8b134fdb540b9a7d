package com.google.android.gms.maps;

/**
 * Plain stand-in for the Google Maps Android API v2 class UiSettings; the settings are only stored.
 */
public final class UiSettings {

    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}

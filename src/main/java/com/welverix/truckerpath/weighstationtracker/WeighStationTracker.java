/*
 * Turns location fixes into weigh-station warnings. startTracking registers this object with every
 * non-passive provider. For each fix, the points database returns the nearest station within the
 * radius and its twin. The stored warned set is then cut to those ids, and when any were found a
 * broadcast limited to this app's package carries them.
 */
package com.welverix.truckerpath.weighstationtracker;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.base.BaseActivity;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.parseservice.ServicePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device location for the whole process and broadcasts the ids of the nearest weigh
 * station, and its twin, whenever a fix comes within the warning radius. BaseActivity shows the
 * warning.
 */
public class WeighStationTracker implements LocationListener {

    // BaseActivity uses the same radius for its own check on resume.
    public static final double WARNING_RADIUS_IN_METERS = 3220.0;
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private Context context;
    private LocationManager locationManager;

    public WeighStationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startTracking() {
        // Every non-passive provider gets the same listener, so fixes from each provider reach
        // onLocationChanged and may interleave. The passive provider is skipped because it only
        // relays fixes requested elsewhere. The call needs location permission, or it throws
        // SecurityException.
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        List<ServicePoint> stations = PointsDbHelper.getInstance(context).getNearestWeighStationAndTwinInRadius(
                new LatLng(location.getLatitude(), location.getLongitude()), WARNING_RADIUS_IN_METERS);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ServicePoint station : stations) {
            ids.add((int) station.id);
        }
        // Stations no longer near are forgotten, so coming back to them warns again.
        GeofenceStorage.getInstance(context).retainIds(ids);
        // An empty result still runs retainIds above, which clears the whole set once the device
        // is away from every station, but no broadcast is sent.
        if (ids.size() > 0) {
            Intent intent = new Intent(BaseActivity.WEIGH_STATION_BROADCAST);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(context.getPackageName());
            intent.putIntegerArrayListExtra(BaseActivity.WEIGH_STATION_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

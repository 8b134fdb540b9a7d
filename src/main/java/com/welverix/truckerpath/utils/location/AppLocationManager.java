/*
 * Wraps the platform LocationManager with one shared listener list. connect registers autoListener
 * on all non-passive providers. autoListener and singleListener both go through notifyListeners,
 * which records the fix as lastLocation and calls each listener with flags that tell periodic
 * fixes from single ones. Callers connect before addListener, since disconnect empties the list.
 * getLastLocation falls back from the recorded fix to the providers' last known fixes, then to a
 * default.
 */
package com.welverix.truckerpath.utils.location;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The one location source of the app, created by TruckerPathApplication. Screens connect and add
 * their listener when they show, and disconnect when they hide or pause.
 */
public class AppLocationManager {

    public interface AppLocationManagerListener {
        /**
         * isAuto is true for a periodic update and false for the fix asked for by
         * requestSingleUpdate; isSingle is true only for that fix.
         */
        void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle);
    }

    // Same rate as BaseActivity's check: an update every second or every metre at most.
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private Context context;
    private LocationManager locationManager;
    /**
     * Listeners are called in the order they were added, and adding the same one twice calls it
     * twice.
     */
    private List<AppLocationManagerListener> listeners = new ArrayList<AppLocationManagerListener>();
    /**
     * Kept across disconnect, so getLastLocation returns the last fix even while updates are
     * stopped.
     */
    private Location lastLocation;
    /**
     * Guards connect against registering autoListener twice; only disconnect resets it.
     */
    private boolean connected;

    public AppLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts periodic updates from every provider but the passive one. A disabled provider starts
     * delivering once it is enabled. Connecting twice starts nothing new.
     */
    public void connect(Activity activity) {
        if (connected) return;
        connected = true;
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // requestLocationUpdates without a Looper delivers on the calling thread's looper,
                // so connect must be called from a thread that has one, such as the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, autoListener);
            }
        }
    }

    /**
     * Stops all updates and drops every listener; screens add theirs again on their next connect.
     */
    public void disconnect() {
        locationManager.removeUpdates(autoListener);
        // Also cancels a pending single fix, so one asked for before a disconnect never arrives.
        locationManager.removeUpdates(singleListener);
        listeners.clear();
        connected = false;
    }

    public void addListener(AppLocationManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Never null: the newest fix, else the newest last known location of the providers, else the
     * default location from resources.
     */
    public Location getLastLocation() {
        // A recorded fix always wins, even if a provider later has a newer last known location.
        if (lastLocation != null) return lastLocation;
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            // E.g. a network fix with time 2000 beats a GPS fix with time 1000.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) return newest;
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(Double.parseDouble(context.getString(R.string.default_latitude)));
        location.setLongitude(Double.parseDouble(context.getString(R.string.default_longitude)));
        return location;
    }

    /**
     * Asks the most accurate enabled provider for one fresh fix, which reaches the listeners as a
     * forced update. With no provider enabled nothing happens.
     */
    public void requestSingleUpdate() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // Delivered on the main looper whatever thread calls this. It works without connect,
            // but only listeners added since the last disconnect hear the fix.
            locationManager.requestSingleUpdate(provider, singleListener, Looper.getMainLooper());
        }
    }

    private void notifyListeners(Location location, boolean isAuto, boolean isSingle) {
        lastLocation = location;
        // Listeners must not call addListener or disconnect from inside the callback: the loop
        // walks the list directly, and ArrayList would throw ConcurrentModificationException.
        for (AppLocationManagerListener listener : listeners) {
            listener.onAppLocationChanged(location, isAuto, isSingle);
        }
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist before connect
     * or requestSingleUpdate can use them.
     */
    private LocationListener autoListener = new SimpleLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyListeners(location, true, false);
        }
    };

    private LocationListener singleListener = new SimpleLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyListeners(location, false, true);
        }
    };

    /**
     * Empty provider and status callbacks, so the two listeners above only need onLocationChanged;
     * provider changes are not passed on to anyone.
     */
    private abstract static class SimpleLocationListener implements LocationListener {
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
}

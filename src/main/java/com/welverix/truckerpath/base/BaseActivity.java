/*
 * Base activity that shows a StatusWarningFragment dialog for nearby weigh stations. Two sources
 * feed showStatusWarning with integer station ids. One is the WEIGH_STATION_BROADCAST receiver,
 * registered only between onResume and onPause. The other is a one-shot location request made on
 * each resume, which looks up the nearest weigh station and its twin within
 * WeighStationTracker.WARNING_RADIUS_IN_METERS through PointsDbHelper. GeofenceStorage remembers
 * ids already warned about, so a station set raises the dialog once.
 */
package com.welverix.truckerpath.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.weighstationtracker.GeofenceStorage;
import com.welverix.truckerpath.weighstationtracker.StatusWarningFragment;
import com.welverix.truckerpath.weighstationtracker.WeighStationTracker;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends ActionBarActivity {

    /**
     * Action the receiver filters on. WEIGH_STATION_IDS is both the broadcast's integer-list extra
     * key and the argument key handed to the dialog fragment.
     */
    public static final String WEIGH_STATION_BROADCAST = "com.welverix.truckerpath.base.WEIGH_STATION_BROADCAST";
    public static final String WEIGH_STATION_IDS = "com.welverix.truckerpath.base.WEIGH_STATION_IDS";
    public static final String STATUS_WARNING_FRAGMENT = "com.welverix.truckerpath.base.STATUS_WARNING_FRAGMENT";

    LocationManager locationManager;

    PointsDbHelper pointsDbHelper;

    private BroadcastReceiver broadcastReceiver;
    private StatusWarningFragment statusWarningFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastReceiver = new WeighStationBroadcastReceiver();
        pointsDbHelper = PointsDbHelper.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(WEIGH_STATION_BROADCAST);
        registerReceiver(broadcastReceiver, intentFilter);
        checkNearestWeighStationsAndShowDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // Cancels the location request if no fix arrived while the activity was resumed; the
        // listener also removes itself once it receives a fix.
        locationManager.removeUpdates(locationListener);
    }

    private class WeighStationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> ids = intent.getIntegerArrayListExtra(WEIGH_STATION_IDS);
            Log.e(TruckerPathApplication.APPTAG, "ids = " + ids);
            showStatusWarning(ids);
        }
    }

    /**
     * If any id in the list is already stored, the whole list is skipped and none of its ids are
     * added. For example, with ids [5, 6] and 6 already stored, no dialog is shown and 5 stays
     * unrecorded. Otherwise every id is stored before the dialog is shown.
     */
    private void showStatusWarning(ArrayList<Integer> ids) {
        if (ids == null || ids.size() == 0) return;
        boolean isAlreadyNotified = false;
        GeofenceStorage geofenceStorage = GeofenceStorage.getInstance(this);
        for (Integer id : ids) {
            if (geofenceStorage.isInSet(id)) {
                isAlreadyNotified = true;
                break;
            }
        }
        if (isAlreadyNotified) {
            Log.e(TruckerPathApplication.APPTAG, "ALREADY NOTIFIED!");
            return;
        } else {
            geofenceStorage.addIds(ids);
        }
        // Keeps only one warning on screen: a visible earlier dialog is dismissed before the new
        // one replaces the field.
        if (statusWarningFragment != null && statusWarningFragment.isVisible()) {
            statusWarningFragment.dismiss();
        }
        statusWarningFragment = new StatusWarningFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(WEIGH_STATION_IDS, ids);
        statusWarningFragment.setArguments(bundle);
        statusWarningFragment.show(getSupportFragmentManager(), STATUS_WARNING_FRAGMENT);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Unregisters at the first fix, so each resume yields a single lookup rather than a
            // stream of updates.
            locationManager.removeUpdates(this);
            List<ServicePoint> weighStations = pointsDbHelper.getNearestWeighStationAndTwinInRadius(new LatLng(location.getLatitude(), location.getLongitude()), WeighStationTracker.WARNING_RADIUS_IN_METERS);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (ServicePoint servicePoint : weighStations) {
                // Narrowed to int because the broadcast extra, the fragment argument and
                // GeofenceStorage all carry Integer ids.
                ids.add((int) servicePoint.id);
            }
            // An empty result list makes showStatusWarning return without showing anything.
            showStatusWarning(ids);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private void checkNearestWeighStationsAndShowDialog() {
        Log.e(TruckerPathApplication.APPTAG, "!!!");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        // Passing true limits the choice to enabled providers; medium accuracy is enough for a
        // radius check.
        final String locationProvider = locationManager.getBestProvider(criteria, true);
        // no provider is enabled, so there is nothing to listen to
        if (locationProvider == null) return;
        // A minimum of 1000 ms and 1 m between updates is requested, but the listener stops after
        // the first fix anyway.
        locationManager.requestLocationUpdates(locationProvider, 1000, 1, locationListener);
    }
}

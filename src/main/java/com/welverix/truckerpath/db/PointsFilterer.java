/*
 * Filters already loaded service points in memory, using the same preference switches and id
 * groups that PointsDbHelper uses for its SQL filters. A point is kept when its service id belongs
 * to an enabled service group or its type id is enabled.
 */
package com.welverix.truckerpath.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;

import java.util.ArrayList;
import java.util.List;

public class PointsFilterer {

    /**
     * Reads each switch from the default SharedPreferences, falling back to the boolean resource
     * defaults, into one list of enabled type ids and one of enabled service ids. The input list
     * is left unchanged and order is kept; with every switch off the result is empty.
     */
    public static List<ServicePoint> filterPoints(final List<? extends ServicePoint> allServicePoints, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Integer> enabledTids = new ArrayList<Integer>();

        if (prefs.getBoolean("map_weighstations", context.getResources().getBoolean(R.bool.default_preference_map_weighstations)))
        {
            enabledTids.add(1);
        }

        if (prefs.getBoolean("map_restareas", context.getResources().getBoolean(R.bool.default_preference_map_restareas)))
        {
            enabledTids.add(3);
        }

        if (prefs.getBoolean("map_walmarts", context.getResources().getBoolean(R.bool.default_preference_map_walmarts)))
        {
            enabledTids.add(4);
        }

        if (prefs.getBoolean("map_catscales", context.getResources().getBoolean(R.bool.default_preference_map_catscales)))
        {
            enabledTids.add(6);
        }

        if (prefs.getBoolean("map_parking", context.getResources().getBoolean(R.bool.default_preference_map_parking)))
        {
            enabledTids.add(8);
        }

        if (prefs.getBoolean("map_fuelstation", context.getResources().getBoolean(R.bool.default_preference_map_fuelstation)))
        {
            enabledTids.add(9);
        }

        if (prefs.getBoolean("map_hotels", context.getResources().getBoolean(R.bool.default_preference_map_hotels)))
        {
            enabledTids.add(10);
        }

        if (prefs.getBoolean("map_washes", context.getResources().getBoolean(R.bool.default_preference_map_washes)))
        {
            enabledTids.add(11);
        }

        List<Integer> enabledSids = new ArrayList<Integer>();

        if (prefs.getBoolean("map_truckstops", context.getResources().getBoolean(R.bool.default_preference_map_truckstops)))
        {
            // One switch can enable several service ids; this one enables 3, 6 and 7 together.
            enabledSids.add(3);
            enabledSids.add(6);
            enabledSids.add(7);
        }

        if (prefs.getBoolean("map_tapetro", context.getResources().getBoolean(R.bool.default_preference_map_tapetro)))
        {
            enabledSids.add(4);
            enabledSids.add(5);
        }

        if (prefs.getBoolean("map_pilotfly", context.getResources().getBoolean(R.bool.default_preference_map_pilotfly)))
        {
            enabledSids.add(2);
            enabledSids.add(8);
        }

        if (prefs.getBoolean("map_loves", context.getResources().getBoolean(R.bool.default_preference_map_loves)))
        {
            enabledSids.add(1);
        }

        List<ServicePoint> filteredPoints = new ArrayList<ServicePoint>();
        for (ServicePoint servicePoint : allServicePoints) {
            // OR test: a point of a disabled type still passes when its service id is enabled,
            // e.g. sid 1 and tid 9 with map_loves on and map_fuelstation off.
            if (enabledSids.contains(servicePoint.sid) || enabledTids.contains(servicePoint.tid)) {
                filteredPoints.add(servicePoint);
            }
        }
        return filteredPoints;
    }
}

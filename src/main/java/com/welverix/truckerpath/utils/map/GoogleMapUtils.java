/*
 * Converts between map coordinates, platform locations and distance units, and moves a map's
 * camera or draws a route from lists of LatLng points. fixZoomForFirstNearestPoints narrows its
 * list to the first point plus the points nearest to it, then hands that list to
 * fixZoomForLatLngs. Both zoom helpers therefore end in one animated camera move over bounds that
 * include every point kept.
 */
package com.welverix.truckerpath.utils.map;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoogleMapUtils {

    private static final double METERS_IN_MILE = 1609.344;
    private static final double FEET_IN_MILE = 5280;
    // Pixels kept free around the points when the camera fits them.
    private static final int BOUNDS_PADDING = 50;
    private static final float POLYLINE_WIDTH = 5;

    public static Location convertLatLngToLocation(LatLng latLng) {
        // Only latitude and longitude are set; the provider name is empty and every other field
        // keeps its unset default.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Distance in meters.
     */
    public static float distanceBetweenLatLngs(LatLng first, LatLng second) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]; one element is enough because
        // bearings are only written when the array is longer.
        Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, results);
        return results[0];
    }

    public static double metersToMiles(double meters) {
        return meters / METERS_IN_MILE;
    }

    public static double milesToFeet(double miles) {
        return miles * FEET_IN_MILE;
    }

    /**
     * The first point is the user. The camera fits it and the count points nearest to it.
     */
    public static void fixZoomForFirstNearestPoints(GoogleMap map, List<LatLng> latLngs, int count, GoogleMap.CancelableCallback callback) {
        final LatLng first = latLngs.get(0);
        // Copying lets the sort leave the caller's list untouched. A single point in gives an
        // empty others list, and an empty input fails at get(0).
        List<LatLng> others = new ArrayList<LatLng>(latLngs.subList(1, latLngs.size()));
        Collections.sort(others, new Comparator<LatLng>() {
            @Override
            public int compare(LatLng lhs, LatLng rhs) {
                return Float.compare(distanceBetweenLatLngs(first, lhs), distanceBetweenLatLngs(first, rhs));
            }
        });
        List<LatLng> shown = new ArrayList<LatLng>();
        shown.add(first);
        // Math.min keeps the cut in range: with count 5 and 3 other points, all 3 are kept and 4
        // points are fitted.
        shown.addAll(others.subList(0, Math.min(count, others.size())));
        fixZoomForLatLngs(map, shown, callback);
    }

    /**
     * Fits the camera to all points. An empty list leaves the camera alone; the callback may be
     * null.
     */
    public static void fixZoomForLatLngs(GoogleMap map, List<LatLng> latLngs, GoogleMap.CancelableCallback callback) {
        if (latLngs.isEmpty()) return;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng latLng : latLngs) {
            builder.include(latLng);
        }
        // BOUNDS_PADDING is in screen pixels on each side, so the map view needs a size when this
        // runs.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), BOUNDS_PADDING), callback);
    }

    /**
     * Draws the route; an empty list draws nothing.
     */
    public static void addPolylineToMap(Context context, GoogleMap map, List<LatLng> latLngs) {
        if (latLngs.isEmpty()) return;
        // Each call adds a new polyline; polylines drawn before it stay on the map.
        map.addPolyline(new PolylineOptions()
                .addAll(latLngs)
                .color(context.getResources().getColor(R.color.trucker_path_blue))
                .width(POLYLINE_WIDTH));
    }
}

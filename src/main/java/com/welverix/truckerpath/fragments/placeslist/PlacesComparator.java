/*
 * Orders service points by straight-line distance from a fixed origin Location, nearest first.
 * Each comparison turns both points' latLng into a Location and measures it from the origin, so
 * distances are recomputed on every call.
 */
package com.welverix.truckerpath.fragments.placeslist;

import android.location.Location;

import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.Comparator;

/**
 * A comparator helper for sorting the ServicePoints list by distance of it from starting point
 */
public class PlacesComparator implements Comparator<ServicePoint> {

    private Location origin;

    public PlacesComparator(Location origin) {
        this.origin = origin;
    }

    @Override
    public int compare(ServicePoint servicePoint1, ServicePoint servicePoint2) {
        float distanceToOriginFirstPlace = distanceToOrigin(servicePoint1);
        float distanceToOriginSecondPlace = distanceToOrigin(servicePoint2);
        // Equal distances compare as 0; e.g. distances of 120.5 and 300.0 metres give -1, so the
        // first point sorts ahead.
        return distanceToOriginFirstPlace < distanceToOriginSecondPlace ? -1 : distanceToOriginFirstPlace == distanceToOriginSecondPlace ? 0 : 1;
    }

    private float distanceToOrigin(ServicePoint servicePoint) {
        Location pointLocation = GoogleMapUtils.convertLatLngToLocation(servicePoint.latLng);
        return origin.distanceTo(pointLocation);
    }
}

package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Plain stand-in for the Google Maps Android API v2 class Circle; it is not drawn, only kept in
 * its map's circle list.
 */
public final class Circle {

    private final CircleOptions options;
    private final List<Circle> mapCircles;

    /** Made by GoogleMap.addCircle; mapCircles is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.options = options;
        this.mapCircles = mapCircles;
    }

    public void remove() {
        mapCircles.remove(this);
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }
}

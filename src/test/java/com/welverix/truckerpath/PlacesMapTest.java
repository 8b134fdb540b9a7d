/*
 * Drives the Places map tab through MapDriver after a fix at York. The first test checks several
 * things: one circle of the configured radius lies near the fix, every pin lies inside it, the
 * category toggles hide and restore pins and write their preference, and the style button flips
 * between hybrid and normal. The second test taps one pin, reads its info window title, then taps
 * the window to reach DetailsActivity with that place stored on the application.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapDriver;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Places, map tab. */
public class PlacesMapTest extends DrawerTestBase {

    @Test
    public void pinsPlacesInRadiusFilteredByTogglesAndSwitchesStyle() {
        activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        GoogleMap map = placesMap();
        assertEquals(1, MapDriver.circles(map).size());
        Circle circle = MapDriver.circles(map).get(0);
        // Delta 0: the circle radius must equal the integer resource exactly.
        assertEquals(app.getResources().getInteger(R.integer.circle_radius_in_meters), circle.getRadius(), 0);
        // The centre only has to fall within 3000 m of the fix, so a circle centred near the
        // device, not exactly on it, still passes.
        assertTrue(GoogleMapUtils.distanceBetweenLatLngs(circle.getCenter(), new LatLng(YORK_LAT, YORK_LNG)) < 3000);
        for (Marker pin : MapDriver.markers(map)) {
            // A 1% margin lets a pin on the edge pass despite small differences in distance
            // computation; with a 50000 m radius, the limit would be 50500 m.
            assertTrue(GoogleMapUtils.distanceBetweenLatLngs(circle.getCenter(), pin.getPosition()) <= circle.getRadius() * 1.01);
        }
        assertTrue(pins().containsAll(Arrays.asList("Love's Travel Stop #512", "Hampton Weigh Station", "Comfort Inn & Suites York")));
        // A place beyond the radius is the negative case showing that the search is bounded.
        assertFalse(pins().contains("Milford Weigh Station (Eastbound)"));

        View view = placesTab("MAP_FRAGMENT_TAG").getView();
        view.findViewById(R.id.places_settings_open_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.places_settings).getVisibility());
        // Each toggle click flips one category; these two clicks turn weigh stations and hotels
        // off while the travel stop stays pinned.
        view.findViewById(R.id.weigh_station).performClick();
        view.findViewById(R.id.hotel).performClick();
        assertFalse(pins().contains("Hampton Weigh Station"));
        assertFalse(pins().contains("Comfort Inn & Suites York"));
        assertTrue(pins().contains("Love's Travel Stop #512"));
        // The default true in getBoolean means this fails if the toggle never wrote
        // "map_weighstations".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("map_weighstations", true));
        view.findViewById(R.id.weigh_station).performClick();
        assertTrue(pins().contains("Hampton Weigh Station"));
        view.findViewById(R.id.places_settings_close_button).performClick();
        // Closing sets the panel to GONE, not INVISIBLE, and the open button shows again.
        assertEquals(View.GONE, view.findViewById(R.id.places_settings).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.places_settings_open_button).getVisibility());

        view.findViewById(R.id.toggle_map_style_button).performClick();
        // The same button toggles both ways, so the second click returns to MAP_TYPE_NORMAL.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapDriver.mapType(map));
        view.findViewById(R.id.toggle_map_style_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapDriver.mapType(map));
    }

    @Test
    public void pinInfoWindowOpensDetailsOfThatPlace() {
        activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        GoogleMap map = placesMap();
        Marker pin = MapDriver.markerTitled(map, "Petro Stopping Center #34");
        View window = MapDriver.tapMarker(map, pin);
        // Pending work runs before the window's title is read.
        idle();
        assertEquals("Petro Stopping Center #34", ((TextView) window.findViewById(R.id.place_title)).getText().toString());
        MapDriver.tapInfoWindow(map, pin);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Petro Stopping Center #34", ((TruckerPathApplication) app).servicePointForDetails.title);
    }
}

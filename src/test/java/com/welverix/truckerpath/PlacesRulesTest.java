/*
 * Tests the rules behind the Places section using the bundled database and the default shared
 * preferences. It covers the radius query's boundary, the category filter, what the map does while
 * another drawer section is shown, and the order in which AppLocationManager picks its last
 * location. The radius and filter tests call PointsDbHelper and PointsFilterer directly without
 * starting the app. The hidden-section tests start it and move between drawer rows 1 and 2 around
 * refreshes and fixes.
 */
package com.welverix.truckerpath;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.db.PointsFilterer;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.location.AppLocationManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the Places section: radius search, category filter, hidden sections, the location source. */
public class PlacesRulesTest extends DrawerTestBase {

    @Test
    public void radiusSearchKeepsPlaceJustInsideAndDropsOneJustOutside() {
        PointsDbHelper db = PointsDbHelper.getInstance(app);
        LatLng york = new LatLng(YORK_LAT, YORK_LNG);
        // West, north and north-west of York.
        for (String title : Arrays.asList("Hampton Weigh Station", "Walmart Supercenter #1387", "Bradshaw Co-op Fuel")) {
            ServicePoint place = db.findPlaces(title).get(0);
            float meters = metersFrom(YORK_LAT, YORK_LNG, place);
            // The radius is 2% above the place's own distance, cut to whole meters; a place 10000
            // m away must appear in a 10200 m search and be absent from a 9800 m one.
            assertTrue(title, db.getServicePoints(york, (int) (meters * 1.02)).contains(place));
            assertFalse(title, db.getServicePoints(york, (int) (meters * 0.98)).contains(place));
        }
    }

    @Test
    public void filtererKeepsEnabledSidOrTidGroupsAndNothingWhenAllOff() {
        // A 100000 m radius around York gives the filter places from several categories to work
        // on.
        List<? extends ServicePoint> all = PointsDbHelper.getInstance(app).getServicePoints(new LatLng(YORK_LAT, YORK_LNG), 100000);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Every category key, prefixed with "map_", is switched off first; with all of them off,
        // the filter must return an empty list.
        for (String key : Arrays.asList("truckstops", "tapetro", "pilotfly", "loves", "weighstations", "restareas",
                "walmarts", "catscales", "parking", "fuelstation", "hotels", "washes")) {
            editor.putBoolean("map_" + key, false);
        }
        editor.commit();
        assertTrue(PointsFilterer.filterPoints(all, app).isEmpty());
        // After two keys are turned back on, the loop requires that exactly the places with sid 1
        // or tid 10 survive; it asserts per title so a failure names the place.
        editor.putBoolean("map_loves", true).putBoolean("map_hotels", true).commit();
        List<ServicePoint> kept = PointsFilterer.filterPoints(all, app);
        for (ServicePoint place : all) assertEquals(place.title, place.sid == 1 || place.tid == 10, kept.contains(place));
    }

    @Test
    public void hiddenPlacesIgnoresFixesAndFollowsThemAgainWhenShown() {
        activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        // Row 2 is another section, so Places is hidden when the refresh and the next fix arrive.
        drawerRow(2);
        tapMenuItem(R.id.action_refresh);
        fix(GI_LAT, GI_LNG);
        // While another section shows, pins() reports none, even after the refreshed fix.
        assertTrue(pins().isEmpty());
        drawerRow(1);
        // Back on Places, the York pins are still there, so the fix that came while hidden did not
        // move the map.
        assertTrue(pins().contains("Love's Travel Stop #512"));
        tapMenuItem(R.id.action_refresh);
        fix(GI_LAT, GI_LNG);
        // Once Places is shown again, a fresh refresh and fix do move the map to the GI_LAT,
        // GI_LNG places.
        assertTrue(pins().contains("TA Travel Center #187"));
    }

    /** A pause and resume (home and back) while another section shows must not reconnect Places. */
    @Test
    public void hiddenPlacesStaysDisconnectedAcrossPauseAndResume() {
        ActivityController<MainActivity> controller = launch();
        fix(YORK_LAT, YORK_LNG);
        drawerRow(2);
        controller.pause().resume();
        tapMenuItem(R.id.action_refresh);
        fix(GI_LAT, GI_LNG);
        drawerRow(1);
        // A repeated title makes the set smaller than the list; the message prints the pins when
        // that happens.
        assertEquals("pins " + pins(), new HashSet<>(pins()).size(), pins().size());
    }

    @Test
    public void lastLocationIsNewestFixElseNewestLastKnownElseDefault() {
        AppLocationManager manager = new AppLocationManager(app);
        // With no fix and no last-known location, the manager returns the default 40.83, -97.595.
        assertEquals(40.83, manager.getLastLocation().getLatitude(), 1e-9);
        assertEquals(-97.595, manager.getLastLocation().getLongitude(), 1e-9);
        // Both stored times derive from one base, so the network location is 1000 ms newer than
        // the GPS one.
        long later = System.currentTimeMillis() + 60000;
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 41, later - 1000));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 42, later));
        // The newer of the two last-known locations wins: the network one, at latitude 42.
        assertEquals(42, manager.getLastLocation().getLatitude(), 0);
        manager.connect(null);
        fix(40.5, -97.0);
        // After connect, a live fix outranks both stored locations, even though their times lie a
        // minute ahead.
        assertEquals(40.5, manager.getLastLocation().getLatitude(), 0);
    }

    /**
     * Builds a bare Location with a fixed longitude of -97.0; only provider, latitude and time
     * vary between calls.
     */
    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-97.0);
        location.setTime(time);
        return location;
    }
}

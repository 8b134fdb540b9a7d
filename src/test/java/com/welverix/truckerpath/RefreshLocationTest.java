/*
 * Checks that only a fix requested by the refresh menu item moves the Places map, while a periodic
 * fix leaves it alone. After a refresh, the pins and the circle centre follow the new fix. The
 * list tab recomputes its distances from the next refreshed fix, here back at York.
 */
package com.welverix.truckerpath;

import android.widget.ListView;

import com.google.android.gms.maps.MapDriver;
import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The refresh item's fresh fix moves the Places map and list to it. */
public class RefreshLocationTest extends DrawerTestBase {

    @Test
    public void refreshedFixRecentresMapAndList() {
        activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        fix(GI_LAT, GI_LNG); // periodic: the map stays where it is
        assertTrue(pins().contains("Love's Travel Stop #512"));

        tapMenuItem(R.id.action_refresh);
        fix(GI_LAT, GI_LNG);
        assertTrue(pins().contains("TA Travel Center #187"));
        assertFalse(pins().contains("Love's Travel Stop #512"));
        LatLng centre = MapDriver.circles(placesMap()).get(0).getCenter();
        // The circle's centre must lie within 10000 m of the refreshed fix.
        assertTrue(GoogleMapUtils.distanceBetweenLatLngs(centre, new LatLng(GI_LAT, GI_LNG)) < 10000);

        ListView list = openPlacesList(); // its distances follow the next refreshed fix
        assertSortedFrom(GI_LAT, GI_LNG, list.getAdapter());
        // Finds the row of a known place by title, so that row's distance can be checked after the
        // next refresh.
        int ta = 0;
        while (!((ServicePoint) list.getAdapter().getItem(ta)).title.equals("TA Travel Center #187")) ta++;
        tapMenuItem(R.id.action_refresh);
        fix(YORK_LAT, YORK_LNG);
        // The expected text is the row's meters from York over 1609.344 with one decimal, so the
        // row must reflect the new fix, not GI_LAT, GI_LNG.
        assertEquals(String.format("%.1f", metersFrom(YORK_LAT, YORK_LNG, (ServicePoint) list.getAdapter().getItem(ta)) / 1609.344),
                rowText(list, ta, R.id.place_distance_text_view));
    }
}

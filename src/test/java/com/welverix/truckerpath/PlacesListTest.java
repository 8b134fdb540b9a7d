/*
 * After a fix at York, checks the Places list tab against the map pins. The list must hold exactly
 * the pinned titles, sorted by distance from the fix, with miles shown to one decimal. A typed
 * search must narrow it to one row, and tapping that row must open DetailsActivity. Rows are read
 * through the adapter as ServicePoint items, so titles are compared by data rather than by what is
 * drawn.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.parseservice.ServicePoint;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Places, list tab. */
public class PlacesListTest extends DrawerTestBase {

    @Test
    public void listsMapPlacesByDistanceFiltersAndOpensDetails() throws Exception {
        activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        // Copied into a set before the list opens, so the comparison ignores order and uses the
        // pins as they stood on the map.
        Set<String> pinned = new HashSet<>(pins());
        ListView list = openPlacesList();
        ListAdapter adapter = list.getAdapter();
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) listed.add(((ServicePoint) adapter.getItem(i)).title);
        assertEquals(pinned, listed);
        assertSortedFrom(YORK_LAT, YORK_LNG, adapter);
        assertEquals("Cornhusker Fuel Mart", rowText(list, 0, R.id.place_title_text_view));
        assertEquals("0.1", rowText(list, 0, R.id.place_distance_text_view));
        int last = adapter.getCount() - 1;
        // The distance column is meters divided by 1609.344 (meters per mile) with one decimal;
        // for example, 16093 m shows as "10.0".
        assertEquals(String.format("%.1f", metersFrom(YORK_LAT, YORK_LNG, (ServicePoint) adapter.getItem(last)) / 1609.344),
                rowText(list, last, R.id.place_distance_text_view));

        ((TextView) activity.findViewById(R.id.search_view)).setText("comfort");
        // The filter result arrives later, so the test polls until only the matching row is left
        // instead of asserting at once.
        waitFor("the search filter", () -> adapter.getCount() == 1);
        assertEquals("Comfort Inn & Suites York", rowText(list, 0, R.id.place_title_text_view));
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        // The chosen place is read back from the application's servicePointForDetails field.
        assertEquals("Comfort Inn & Suites York", ((TruckerPathApplication) app).servicePointForDetails.title);
    }
}

/*
 * Tests the Search places section, opened as drawer row 4 after a fix at York. Typed text is
 * matched in the bundled database by title, address, zip and city, each row shows miles from the
 * fix, and a tap opens DetailsActivity with the place stored on the application. A query that
 * matches nothing shows the nothing-found text. Results arrive later, so checks poll with waitFor,
 * and rows are built by calling the adapter's getView rather than reading laid-out children.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.details.DetailsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Search places section finds places in the bundled database and opens their details.
 */
public class SearchPlacesTest extends AppTestBase {

    /**
     * Set by openSearch, which every test calls first.
     */
    private MainActivity activity;
    /**
     * Root view of the fragment tagged SEARCH_PLACES_ITEM_TAG; every field and list lookup goes
     * through it.
     */
    private View section;

    @Test
    public void typedTextFindsPlaceWithDistanceAndOpensDetails() throws Exception {
        openSearch();
        search("Love's"); // the apostrophe must not break the query
        waitFor("results", () -> list().getAdapter().getCount() > 0);

        View row = row(0);
        assertEquals("Love's Travel Stop #512", text(row, R.id.place_title_text_view));
        float[] meters = new float[1];
        // The expected distance is computed with Location.distanceBetween from the York fix to the
        // place's coordinates, then shown in miles with one decimal.
        Location.distanceBetween(YORK_LAT, YORK_LNG, 40.8275, -97.5985, meters);
        assertEquals(String.format("%.1f", meters[0] / 1609.344), text(row, R.id.place_distance_text_view));

        shadowOf(list()).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The stored place must be record id 6, the one the typed query matched.
        assertEquals(6, ((TruckerPathApplication) app).servicePointForDetails.id);
    }

    @Test
    public void searchCoversTitleAddressZipAndCityAndReportsNothingFound() throws Exception {
        openSearch();
        String[][] cases = {
                {"Wilco", "Wilco Hess Travel Plaza #7"}, // title
                {"Lowell Rd", "Windmill Campground"},    // address
                {"68876", "Shelton Truck Wash"},         // zip
                {"Henderson", "Sunflower Campground"},   // city
        };
        for (String[] c : cases) {
            search(c[0]);
            // Each query must narrow the results to exactly one row with the expected title, so a
            // query that also matches other places keeps the wait from succeeding.
            waitFor(c[0], () -> list().getAdapter().getCount() == 1 && c[1].equals(text(row(0), R.id.place_title_text_view)));
        }
        search("no such place");
        View nothing = section.findViewById(R.id.nothing_found_text_view);
        waitFor("nothing found", () -> nothing.getVisibility() == View.VISIBLE);
        // Checked after the message shows, so the previous results must also be cleared.
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void leavingDuringASearchIsQuiet() throws Exception {
        openSearch();
        search("Love's");
        // The activity is torn down while the query may still be running; with no asserts, the
        // test passes as long as nothing throws while the remaining work ends.
        controller.pause().stop().destroy();
        idleWhileBackgroundWorkEnds(1000);
    }

    private void openSearch() {
        fix(YORK_LAT, YORK_LNG);
        activity = startApp();
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(4);
        idle();
        section = activity.getSupportFragmentManager().findFragmentByTag("SEARCH_PLACES_ITEM_TAG").getView();
        assertTrue(section.isShown());
    }

    private void search(String text) {
        ((EditText) section.findViewById(R.id.search_edit_text)).setText(text);
    }

    private ListView list() {
        return (ListView) section.findViewById(R.id.list_view);
    }

    private View row(int position) {
        ListAdapter adapter = list().getAdapter();
        // A fresh row from the adapter with no convertView, so the text comes from the adapter's
        // data even if the ListView has not laid out its children.
        return adapter.getView(position, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

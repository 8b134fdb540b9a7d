/*
 * Tests the Signals section, drawer row 5, after a fix at York. It first arranges an older review
 * and a newer weigh-station status report through DetailsTestBase helpers. The All tab must put
 * the newer report first, the Nearby tab must put the nearer review first, and a tap on the report
 * must open Details for place 3. Rows are found by text, so the random UUID keeps this run's
 * review apart from reviews left by earlier runs.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.details.DetailsActivity;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Signals row lists the latest reviews and weigh-station status reports, newest first
 * in All and nearest first in Nearby; a row opens Details for its place.
 */
public class SignalsTest extends DetailsTestBase {

    @Test
    public void signalsListReportsNewestFirstInAllNearestFirstInNearbyAndOpenDetails() throws Exception {
        // An older review of a place in York, then a newer status report of Hampton, 25 km away.
        String text = "Signals test review " + UUID.randomUUID();
        arrangeReview(46, text, 4);
        int status = otherStatus(3);
        arrangeStatus(3, status);
        // Status value 1 reads as open and any other value as closed, matching the row text
        // expected below.
        String report = status == 1 ? "Weigh Station is open." : "Weigh Station is closed.";

        MainActivity activity = startApp();
        fix(YORK_LAT, YORK_LNG);
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(5);
        idle();
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("SIGNALS_ITEM_TAG");

        ListView all = list(tabs, "ALL_FRAGMENT_TAG");
        // The list fills later; the wait ends once the review's text appears in an address column.
        waitFor("the review in All", () -> rowWith(all, R.id.place_address_text_view, text) >= 0);
        int reviewRow = rowWith(all, R.id.place_address_text_view, text);
        // hamptonReport matches both the place title and the signal title, since the same place
        // could also have other signal rows.
        int reportRow = hamptonReport(all);
        assertEquals("Cornhusker Travel Shop", text(rows(all).get(reviewRow), R.id.place_title_text_view));
        assertEquals(report, text(rows(all).get(reportRow), R.id.place_address_text_view));
        // A smaller index is higher in the list: the report, arranged after the review, must sit
        // above it in All.
        assertTrue("newer report first", reportRow < reviewRow);

        ((FragmentTabHost) tabs.getView()).setCurrentTab(1);
        // Tab 1 is Nearby; idle() lets its fragment be created before it is looked up.
        idle();
        ListView nearby = list(tabs, "NEARBY_FRAGMENT_TAG");
        waitFor("the review in Nearby", () -> rowWith(nearby, R.id.place_address_text_view, text) >= 0);
        // In Nearby, the review of the York place, closer to the fix than the weigh station 25 km
        // away, must come first.
        assertTrue("nearer review first", rowWith(nearby, R.id.place_address_text_view, text)
                < hamptonReport(nearby));

        shadowOf(nearby).performItemClick(hamptonReport(nearby));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, ((TruckerPathApplication) app).servicePointForDetails.id);
    }

    /**
     * Returns the index of the status report row for that station, or -1 when no row matches.
     */
    private static int hamptonReport(ListView list) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i), R.id.place_title_text_view).equals("Hampton Weigh Station")
                    && text(rows.get(i), R.id.signal_title_text_view).equals("Weigh Station Status")) return i;
        }
        return -1;
    }

    /**
     * The tab's fragment is looked up in the section's child fragment manager by tag, so the tab
     * must already have been created.
     */
    private static ListView list(Fragment tabs, String tag) {
        return (ListView) tabs.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_view);
    }
}

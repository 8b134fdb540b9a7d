/*
 * Drives DetailsActivity for places from the bundled database. It checks the facts shown, the
 * intents started by the Call, Website and Directions buttons, and the Reviews and Restaurants
 * tabs with their background loads. It also checks Show on the map through a home trip and a
 * recreation, and the screens shown when the network is gone or only the server cannot be reached.
 * Reviews and statuses are arranged on the Parse server first, and each load is awaited with
 * waitFor(), because results arrive from background threads.
 */
package com.welverix.truckerpath;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapDriver;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.details.HistoryStatusActivity;
import com.welverix.truckerpath.fragments.showonmap.ShowOnTheMapActivity;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Details screen of a place with its Reviews and Restaurants tabs, and
 * Show on the map; then Details offline (no network, server unreachable) and the Reviews tab when
 * only the server cannot be reached.
 */
public class DetailsTest extends DetailsTestBase {

    /**
     * The name of place 6, shown as the action bar title, the name field and the map title.
     */
    private static final String LOVES = "Love's Travel Stop #512";

    @Test
    public void detailsShowFactsAndDistanceAndOfferCallWebsiteDirectionsTabsAndUp() {
        // Set before Details opens, so the device reports telephony when the Call button is
        // tapped.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The fix is at York's coordinates, so the distance and the directions start below are
        // measured from there: 40.83,-97.595 is YORK_LAT and YORK_LNG.
        fix(YORK_LAT, YORK_LNG);
        DetailsActivity details = openDetails(6);

        ActionBar bar = details.getSupportActionBar();
        assertEquals(LOVES, bar.getTitle());
        assertEquals(Arrays.asList("Details", "Reviews", "Restaurants"), Arrays.asList(bar.getTabAt(0).getText(),
                bar.getTabAt(1).getText(), bar.getTabAt(2).getText()));
        assertEquals(LOVES, text(details, R.id.place_name_text_view));
        assertEquals("4502 S Lincoln Ave", text(details, R.id.address_value));
        assertEquals("I-80, exit: 353", text(details, R.id.highway_value));
        assertEquals("Yes", text(details, R.id.scales_value));
        assertEquals("8", text(details, R.id.showers_value));
        assertEquals("0.3 mi", text(details, R.id.distance_value));

        assertEquals(Intent.ACTION_CALL + " tel:402-555-0112", started(details, R.id.call_button));
        assertEquals(Intent.ACTION_VIEW + " http://www.example-loves-york.com", started(details, R.id.web_site_button));
        // saddr is the last fix, and daddr is the place's own position, the same point the map
        // marker is checked at below.
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=40.83,-97.595&daddr=40.8275,-97.5985",
                started(details, R.id.directions_button));

        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        // Selecting a tab moves the pager, and moving the pager selects the tab: both directions
        // are checked.
        bar.getTabAt(2).select();
        idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, bar.getSelectedNavigationIndex());

        // Up (the home item) finishes Details instead of starting another activity.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    @Test
    public void reviewsTabListsNewestFirstAndAddReviewSavesItAndPutsItOnTop() throws Exception {
        // A random suffix keeps the text unique on a shared server, so rows from earlier runs do
        // not match.
        String older = "Older review " + UUID.randomUUID();
        arrangeReview(40, older, 2);
        DetailsActivity details = openDetails(40);
        ListView list = (ListView) details.getTabFragment(1).getView().findViewById(R.id.list_view);
        // Reviews load on a background thread, so the test waits until the arranged review is
        // rendered.
        waitFor("the place's reviews", () -> rowWith(list, R.id.review_body_text_view, older) >= 0);

        details.findViewById(R.id.review_button).performClick();
        idle();
        // The review button also switches the pager to the Reviews tab, index 1.
        assertEquals(1, ((ViewPager) details.findViewById(R.id.pager)).getCurrentItem());
        DialogFragment addReview = addReviewDialog(details);
        TextView title = (TextView) addReview.getDialog().findViewById(android.R.id.title);
        // Checked on the dialog window's title view, which is present only when the dialog shows a
        // title.
        assertTrue("the dialog's title shows", title != null && title.isShown());
        assertEquals(app.getString(R.string.add_review), title.getText().toString());
        View dialog = addReview.getView();
        String newer = "Newer review " + UUID.randomUUID();
        ((EditText) dialog.findViewById(R.id.review_message_edit_text)).setText(newer);
        ((RatingBar) dialog.findViewById(R.id.review_rating_bar)).setRating(3);
        dialog.findViewById(R.id.send_review_button).performClick();

        // Index 0 means the new review is listed first: the list is ordered newest first.
        waitFor("the new review on top", () -> rowWith(list, R.id.review_body_text_view, newer) == 0);
        assertEquals(app.getString(R.string.add_review_done), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((SimpleRatingBar) rows(list).get(0).findViewById(R.id.review_rating_bar)).getRating());
        // The older review is still listed, below the new one.
        assertTrue(rowWith(list, R.id.review_body_text_view, older) > 0);
        ParseQuery<ParseObject> saved = ParseQuery.getQuery("Review");
        saved.whereEqualTo("text", newer);
        // The saved row carries the place id that Details was opened with.
        assertEquals(40, saved.getFirst().getInt("ident"));
    }

    @Test
    public void addReviewDialogOpenAcrossARecreationStillSavesTheReview() throws Exception {
        DetailsActivity details = openDetails(40);
        details.findViewById(R.id.review_button).performClick();
        idle();
        String text = "Review across a rotation " + UUID.randomUUID();
        ((EditText) addReviewDialog(details).getView().findViewById(R.id.review_message_edit_text)).setText(text);
        // After recreation the old activity is gone; the fragment manager restores the dialog
        // under the same tag in the new one.
        detailsController.recreate(); // as a rotation does
        idle();
        // The dialog is looked up in the recreated activity; sending from it must still reach the
        // server with the text typed before.
        addReviewDialog(detailsController.get()).getView().findViewById(R.id.send_review_button).performClick();
        waitFor("the review saved", () -> app.getString(R.string.add_review_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(40, ParseQuery.getQuery("Review").whereEqualTo("text", text).getFirst().getInt("ident"));
    }

    @Test
    public void restaurantsTabListsFoodWithin500mNearestFirstAndARowShowsItOnTheMap() throws Exception {
        DetailsActivity details = openDetails(35);
        details.getSupportActionBar().getTabAt(2).select();
        idle();
        ListView list = (ListView) details.getTabFragment(2).getView().findViewById(R.id.restaurants_list_view);
        // Restaurants load in the background; any row at all means the load has finished.
        waitFor("the restaurants", () -> list.getAdapter().getCount() > 0);

        // name, distance, unit, open now
        String[][] expected = {
                {"Wheatfield Cafe", "419", "ft", "Closed now"},
                {"Bluestem Pizza Co.", "0.2", "mi", "Open now"},
                {"Big Iron Kitchen", "0.3", "mi", "Open now"}};
        List<View> rows = rows(list);
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(text(rows.get(i), R.id.restaurant_name),
                    text(rows.get(i), R.id.restaurant_distance_text_view), text(rows.get(i), R.id.place_miles_text_view),
                    text(rows.get(i), R.id.opening_now)));
        }

        // Tapping a row starts ShowOnTheMapActivity with the restaurant's title, its pin and its
        // coordinates as extras.
        shadowOf(list).performItemClick(0);
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(ShowOnTheMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Wheatfield Cafe", map.getStringExtra(ShowOnTheMapActivity.TITLE_KEY));
        assertEquals(R.drawable.pin_restaurant, map.getIntExtra(ShowOnTheMapActivity.DRAWABLE_ID_KEY, 0));
        // The delta allows for floating-point error in the stored doubles.
        assertEquals(40.8342, map.getDoubleExtra(ShowOnTheMapActivity.LATITUDE_KEY, 0), 1e-9);
        assertEquals(-97.5948, map.getDoubleExtra(ShowOnTheMapActivity.LONGITUDE_KEY, 0), 1e-9);
    }

    @Test
    public void showOnTheMapPinsThePlaceUnderItsTitleAndUpReturns() throws Exception {
        DetailsActivity details = openDetails(6);
        details.findViewById(R.id.show_on_map_button).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        // Started from the intent the button produced, so the extras are the ones Details put
        // there.
        ActivityController<ShowOnTheMapActivity> controller = Robolectric.buildActivity(ShowOnTheMapActivity.class, intent).setup();
        idle();
        // The marker is there at first, back from home, and after a recreation (as on a rotation).
        for (int step = 0; step < 3; step++) {
            if (step == 1) controller.pause().stop().restart().start().resume();
            if (step == 2) controller.recreate();
            idle();
            ShowOnTheMapActivity show = controller.get();
            // Exactly one fragment, so neither a restart nor a recreation adds a second map
            // fragment.
            assertEquals(1, show.getSupportFragmentManager().getFragments().size());
            BaseMapFragment map = (BaseMapFragment) show.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG");
            List<Marker> markers = MapDriver.markers(map.getMap());
            assertEquals(1, markers.size());
            assertEquals(new LatLng(40.8275, -97.5985), markers.get(0).getPosition());
            // The pin is read from the marker's options through reflection, using pin() below.
            assertEquals(R.drawable.pin_truckstops_loves, pin(markers.get(0)));
            assertEquals(LOVES, show.getSupportActionBar().getTitle());
        }
        ShowOnTheMapActivity show = controller.get();
        show.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(show.isFinishing());
    }

    @Test
    public void offlineTabsSayNoInternetStatusButtonWarnsAndHistoryStillOpens() throws Exception {
        serverUnreachable();
        // A null active network makes the device report no connectivity, on top of the unreachable
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DetailsActivity details = openDetails(3);
        assertEquals(app.getString(R.string.weigh_station_status_undefined), text(details, R.id.ws_status_value));

        details.findViewById(R.id.ws_status_button).performClick();
        idle();
        // With no network, the status button opens the no-network dialog instead of a report.
        assertEquals(app.getString(R.string.no_network_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        for (int tab = 1; tab <= 2; tab++) {
            details.getSupportActionBar().getTabAt(tab).select();
            idle();
            // Both the Reviews tab and the Restaurants tab show the same no-connection text.
            assertEquals("No internet connection", text(details.getTabFragment(tab).getView(), R.id.nothing_found_text_view));
        }
        // The History button is on the Details tab, so tab 0 is selected again before tapping it.
        details.getSupportActionBar().getTabAt(0).select();
        idle();
        details.findViewById(R.id.history_button).performClick();
        HistoryStatusActivity history = Robolectric.buildActivity(HistoryStatusActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        View progress = history.findViewById(R.id.progress_bar);
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Refresh shows the progress bar at once, and it is hidden again when the failed load
        // returns.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("the failed history load", () -> progress.getVisibility() == View.GONE);
        // Rendering every row checks that the list adapter still renders after the failed load.
        rows((ListView) history.findViewById(R.id.list_view));
    }

    @Test
    public void serverUnreachableReviewsSayNoItemsAReviewIsNotSavedAndStatusShowsWhatIsHeld() throws Exception {
        // Saved while the server can still be reached, so a review exists; the test then checks
        // that it is not listed.
        arrangeReview(40, "Listed when the server can be reached", 4);
        serverUnreachable();
        DetailsActivity details = openDetails(40);
        details.getSupportActionBar().getTabAt(1).select();
        View tab = details.getTabFragment(1).getView();
        // Both conditions must hold together, so the message is read only after the load has
        // ended.
        waitFor("no reviews", () -> tab.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && tab.findViewById(R.id.nothing_found_text_view).isShown());
        assertEquals("No items found", text(tab, R.id.nothing_found_text_view));

        details.findViewById(R.id.review_button).performClick();
        idle();
        // Sent with the dialog's fields as they open, and the save is expected to fail with the
        // server unreachable.
        addReviewDialog(details).getView().findViewById(R.id.send_review_button).performClick();
        String failed = app.getString(R.string.add_review_failed);
        waitFor("the failed save", () -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // Station 3 is opened while the network is still up, so only the server's failure is
        // exercised.
        DetailsActivity station = openDetails(3);
        View status = station.findViewById(R.id.ws_status_value);
        waitFor("the status held", () -> status.isShown());
        assertEquals(app.getString(R.string.weigh_station_status_undefined), text(station, R.id.ws_status_value));
    }

    private static DialogFragment addReviewDialog(DetailsActivity details) {
        return (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ADD_REVIEW_DIALOG_TAG");
    }

    private static String text(DetailsActivity details, int id) {
        // Searches from the content root, so it covers the views of every tab fragment that is
        // attached.
        return text(details.findViewById(android.R.id.content), id);
    }

    /** The action and data of the intent a button starts. */
    private static String started(DetailsActivity details, int button) {
        details.findViewById(button).performClick();
        // Takes the intent off the shadow's queue, so each call reads the intent its own click
        // started.
        Intent intent = shadowOf(details).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }
}

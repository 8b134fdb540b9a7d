/*
 * Tests the trip planner section, drawer row 2: its route dialog, the route polyline, the places
 * pinned along it, and the list tab that mirrors them. Every test starts with a fix in Lincoln and
 * opens the section through openTripPlanner, which stores the tabs fragment in the tabs field. The
 * dialog, map and list are then reached through the tabs' child fragments by tag. Routes and
 * suggestions arrive later, so each step waits on polylines, markers or adapter counts.
 */
package com.welverix.truckerpath;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapDriver;
import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.tripplanner.TripPlannerDialogFragment;
import com.welverix.truckerpath.fragments.tripplanner.TripPlannerMapFragment;
import com.welverix.truckerpath.fragments.tripplanner.TripPlannerTabsFragment;
import com.welverix.truckerpath.parseservice.ServicePoint;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trip planner's route dialog, the route drawn from the web services, and the places
 * along it on the map and in the list tab.
 */
public class TripPlannerTest extends AppTestBase {

    /**
     * Set by openTripPlanner and reassigned after a recreation, because the old fragment no longer
     * belongs to the live activity.
     */
    private TripPlannerTabsFragment tabs;

    @Test
    public void routeFromMyLocationIsDrawnPinnedAndListed() throws Exception {
        fix(40.8268, -96.7880); // at Pilot Travel Center #842, Lincoln
        openTripPlanner();
        // The user first cancels and looks at the list tab, which offers a new route.
        field(R.id.cancel).performClick();
        // Tab 0 is the list tab and tab 1 the map, as the later switches rely on.
        tabs.setCurrentTab(0);
        idle();
        listTab().findViewById(R.id.new_route_button).performClick();
        idle();
        AutoCompleteTextView destination = field(R.id.destination);
        destination.setText("grand");
        // Suggestions fill the adapter later, so the count is polled before item 0 is read.
        waitFor("suggestions", () -> destination.getAdapter().getCount() > 0);
        assertEquals("Grand Island, NE, USA", destination.getAdapter().getItem(0));

        destination.setText("York, NE, USA");
        field(R.id.route).performClick();

        GoogleMap map = map();
        waitFor("route", () -> !MapDriver.polylines(map).isEmpty());
        List<LatLng> route = MapDriver.polylines(map).get(0).getPoints();
        // The route must start at the fix and end at York within 1e-5 degrees, about a metre of
        // latitude.
        assertNear(40.8268, -96.7880, route.get(0));
        assertNear(40.8680, -97.5920, route.get(route.size() - 1));
        // A pin known to lie along the route shows that the places have loaded.
        waitFor("pins", () -> MapDriver.markerTitled(map, "Walmart Supercenter #1387") != null);
        List<ServicePoint> points = tabs.getServicePoints();
        // getServicePoints is ordered nearest first, so the place at the fix leads.
        assertEquals("Pilot Travel Center #842", points.get(0).title); // nearest first
        // One marker per listed place: the route's ends get no extra pins.
        assertEquals(points.size(), MapDriver.markers(map).size());
        // Routing dismisses the dialog.
        assertNull(dialog());

        tabs.setCurrentTab(0);
        idle();
        ListView list = (ListView) listTab().findViewById(R.id.list_view);
        assertEquals(points.size(), list.getAdapter().getCount());
        // The same object at row 0 shows that the list tab uses the very list the map pins come
        // from.
        assertEquals(points.get(0), list.getAdapter().getItem(0));

        // The route is deleted; back in the trip planner, a changed category brings no pins back.
        tabs.setCurrentTab(1);
        idle();
        mapFragment().getView().findViewById(R.id.delete_route_button).performClick();
        idle();
        // controller.get() reopens the section in the live activity instead of starting a new one.
        openTripPlanner(controller.get());
        field(R.id.cancel).performClick();
        idle();
        mapFragment().getView().findViewById(R.id.truck_stops).performClick();
        idle();
        assertTrue(MapDriver.markers(map()).isEmpty());
        // Both the map markers and the tabs' list must stay empty once the route is gone.
        assertTrue(tabs.getServicePoints().isEmpty());
    }

    @Test
    public void routeDialogOpenAcrossARecreationKeepsItsTextAndRoutes() throws Exception {
        fix(40.8268, -96.7880);
        openTripPlanner();
        this.<AutoCompleteTextView>field(R.id.destination).setText("York, NE, USA");
        controller.recreate(); // as a rotation does
        idle();
        tabs = (TripPlannerTabsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("TRIP_PLANNER_ITEM_TAG");
        int dialogs = 0;
        // A recreation must restore the one dialog, not add a second beside it.
        for (Object fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TripPlannerDialogFragment) dialogs++;
        }
        assertEquals(1, dialogs);
        // The typed destination survives the recreation.
        assertEquals("York, NE, USA", this.<AutoCompleteTextView>field(R.id.destination).getText().toString());
        field(R.id.route).performClick();
        waitFor("route", () -> !MapDriver.polylines(map()).isEmpty());
        idle();
        assertNull(dialog());
    }

    @Test
    public void routeDialogRules() throws Exception {
        fix(40.8268, -96.7880);
        openTripPlanner();
        // Both ends empty: nothing is asked for and the dialog stays.
        field(R.id.route).performClick();
        idle();
        // With both ends empty, clicking route leaves the dialog showing.
        assertTrue(dialog().getDialog().isShowing());

        // "My location" for the destination: the route ends at the device.
        field(R.id.destination_reset).performClick();
        this.<AutoCompleteTextView>field(R.id.origin).setText("Seward, NE, USA");
        field(R.id.route).performClick();
        waitFor("route", () -> !MapDriver.polylines(map()).isEmpty());
        List<LatLng> route = MapDriver.polylines(map()).get(0).getPoints();
        assertNear(40.9069, -97.0989, route.get(0));
        // The route ends at the device's fix, since the destination was reset to my location.
        assertNear(40.8268, -96.7880, route.get(route.size() - 1));
        // A pin near the route's end shows that places along it have loaded.
        waitFor("pins", () -> MapDriver.markerTitled(map(), "Lincoln West Inn") != null);

        // Typing into the my-location end (the origin by default) makes it a typed place, here
        // one the web services do not know.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_plan));
        idle();
        this.<AutoCompleteTextView>field(R.id.origin).setText("Atlantis");
        this.<AutoCompleteTextView>field(R.id.destination).setText("York, NE, USA");
        field(R.id.route).performClick();
        String impossible = app.getString(R.string.trip_planner_dialog_impossible_route);
        // The unknown origin ends in a toast with this message; it is polled because the answer
        // comes later.
        waitFor("impossible route toast", () -> impossible.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MapDriver.polylines(map()).isEmpty());
        // After action_new_plan and the failed request, neither a polyline nor any place is left.
        assertFalse(tabs.getServicePoints().size() > 0);
    }

    private void openTripPlanner() {
        openTripPlanner(startApp());
    }

    /**
     * The tabs fragment is looked up after idle(), so the drawer's transaction has been committed.
     */
    private void openTripPlanner(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(2);
        idle();
        tabs = (TripPlannerTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("TRIP_PLANNER_ITEM_TAG");
    }

    private View listTab() {
        return tabs.getChildFragmentManager().findFragmentByTag("LIST_FRAGMENT_TAG").getView();
    }

    private TripPlannerMapFragment mapFragment() {
        return (TripPlannerMapFragment) tabs.getChildFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG");
    }

    private GoogleMap map() {
        return mapFragment().getMap();
    }

    private TripPlannerDialogFragment dialog() {
        // The dialog sits in the map fragment's own fragment manager under its tag; this returns
        // null once it is dismissed.
        return (TripPlannerDialogFragment) mapFragment().getFragmentManager().findFragmentByTag("TRIP_PLANNER_DIALOG_TAG");
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T field(int id) {
        // Cast to the type the caller expects; this needs the dialog to be showing, because
        // dialog() returns null otherwise.
        return (T) dialog().getDialog().findViewById(id);
    }

    private static void assertNear(double lat, double lng, LatLng point) {
        // A tolerance of 1e-5 degrees, about 1.1 m of latitude.
        assertEquals(lat, point.latitude, 1e-5);
        assertEquals(lng, point.longitude, 1e-5);
    }
}

/*
 * Helpers for tests that drive MainActivity's drawer screen. They find sections by fragment tag,
 * reach the Places tab host, its child tabs and its map, and read map markers and list rows.
 * Sorting is checked by distance in meters through GoogleMapUtils. Drawer rows and menu taps end
 * with settle(), which moves the clock and draws the window once, so that animations and layout
 * have finished before a test asserts. activity must be set, by launch() or by the test, before
 * any of these helpers are used.
 */
package com.welverix.truckerpath;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapDriver;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer screen as a user drives it: drawer rows, action-bar items, the Places tabs and map. */
public abstract class DrawerTestBase extends AppTestBase {

    /**
     * The fragment tag of the Places section, the section MainActivity opens on.
     */
    protected static final String PLACES = "RADIUS_VIEWER_ITEM_TAG";
    /** Near Grand Island, 60 km west of York: outside the radius around York's places. */
    protected static final double GI_LAT = 40.86, GI_LNG = -98.30;

    protected MainActivity activity;

    /** Like startApp(), keeping the controller for lifecycle steps (pause, recreate). */
    protected ActivityController<MainActivity> launch() {
        // startApp() stores the controller in the base class; it is returned here so tests can
        // call lifecycle steps on it.
        activity = startApp();
        return controller;
    }

    protected Fragment section(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected FragmentTabHost placesTabs() {
        // The Places section's root view is its FragmentTabHost.
        return (FragmentTabHost) section(PLACES).getView();
    }

    protected Fragment placesTab(String tag) {
        // The tabs are child fragments of the Places section, so they are looked up in its child
        // fragment manager, not the activity's.
        return section(PLACES).getChildFragmentManager().findFragmentByTag(tag);
    }

    protected GoogleMap placesMap() {
        return ((BaseMapFragment) placesTab("MAP_FRAGMENT_TAG")).getMap();
    }

    protected List<String> pins() {
        List<String> titles = new ArrayList<>();
        // Marker titles, in the order MapDriver returns them.
        for (Marker marker : MapDriver.markers(placesMap())) titles.add(marker.getTitle());
        return titles;
    }

    protected ListView openPlacesList() {
        placesTabs().setCurrentTab(0);
        idle();
        // Tab 0 is the list tab; the idle lets the tab host attach its fragment before its view is
        // read.
        return (ListView) placesTab("LIST_FRAGMENT_TAG").getView().findViewById(R.id.list_view);
    }

    protected static String rowText(ListView list, int position, int id) {
        // A new row view is rendered each time, not one the list has attached.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    protected static float metersFrom(double lat, double lng, ServicePoint place) {
        return GoogleMapUtils.distanceBetweenLatLngs(new LatLng(lat, lng), place.latLng);
    }

    protected static void assertSortedFrom(double lat, double lng, ListAdapter adapter) {
        for (int i = 1; i < adapter.getCount(); i++) {
            // Each place must be no farther than the next; adapters with zero or one item pass.
            assertTrue(metersFrom(lat, lng, (ServicePoint) adapter.getItem(i - 1)) <= metersFrom(lat, lng, (ServicePoint) adapter.getItem(i)));
        }
    }

    protected void drawerRow(int position) {
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        // A drawer click starts the drawer's close animation, which settle() lets run to its end.
        settle();
    }

    /** The action-bar item as the toolbar holds it. */
    protected MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    protected void tapMenuItem(int id) {
        // Runs the item's action as a tap would, through the activity's options menu.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Lets the drawer's slide run to its end: a second passes and the window draws once. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing into a 480 by 800 bitmap runs one draw pass, so views that update while drawing
        // reach their end state.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        idle();
    }
}

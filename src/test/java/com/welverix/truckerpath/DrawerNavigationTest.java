/*
 * Drives the drawer screen as a user would: the menu item opens and closes the drawer, and drawer
 * rows switch sections. After each step it checks that only the chosen section is visible and that
 * the title and refresh item follow it. Back presses close an open drawer first, then step from
 * the Places list tab to the map tab and from another section to Places, and finish the activity
 * only from Places. A second test checks that a recreation keeps the section and its back
 * behaviour.
 */
package com.welverix.truckerpath;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.welverix.truckerpath.base.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer switches sections (title and refresh item follow); back walks home. */
public class DrawerNavigationTest extends DrawerTestBase {

    /**
     * The fragment tag of every section the drawer can show; assertShown checks each one that has
     * been added.
     */
    private static final String[] SECTIONS = {PLACES, "TRIP_PLANNER_ITEM_TAG", "WEIGHT_STATIONS_ITEM_TAG",
            "SEARCH_PLACES_ITEM_TAG", "SIGNALS_ITEM_TAG", "ADD_NEW_PLACE_ITEM_TAG"};

    @Test
    public void drawerSwitchesSectionsAndBackWalksHome() {
        activity = startApp();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The menu item toggles the drawer at the END edge: the first tap opens it and the second
        // closes it.
        tapMenuItem(R.id.action_menu);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        tapMenuItem(R.id.action_menu);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        // The list tab is chosen before leaving Places, so the return to Places can show that the
        // tab was kept.
        placesTabs().setCurrentTab(0);
        idle();
        drawerRow(3);
        assertShown("WEIGHT_STATIONS_ITEM_TAG", R.string.drawer_item_weigh_stations_title, true);
        // Search is the section with the refresh item hidden.
        drawerRow(4);
        assertShown("SEARCH_PLACES_ITEM_TAG", R.string.drawer_item_search_places_title, false);
        drawerRow(1);
        assertShown(PLACES, R.string.drawer_item_places_title, true);
        assertEquals("LIST_FRAGMENT_TAG", placesTabs().getCurrentTabTag());

        tapMenuItem(R.id.action_menu);
        // With the drawer open, back only closes it: the section and its tab stay as they were.
        back();
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals("LIST_FRAGMENT_TAG", placesTabs().getCurrentTabTag());
        // The next back moves Places from the list tab to the map tab instead of leaving the
        // section.
        back();
        assertEquals("MAP_FRAGMENT_TAG", placesTabs().getCurrentTabTag());
        drawerRow(2);
        assertShown("TRIP_PLANNER_ITEM_TAG", R.string.drawer_item_trip_planner_title, true);
        back();
        assertShown(PLACES, R.string.drawer_item_places_title, true);
        assertFalse(activity.isFinishing());
        // From Places on the map tab, back finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsItsSectionForTitleRefreshAndBack() {
        ActivityController<MainActivity> controller = launch();
        drawerRow(4);
        // Recreated while the Search section is showing, and the section must still be Search
        // afterwards.
        controller.recreate(); // as a rotation does
        activity = controller.get();
        settle();
        assertShown("SEARCH_PLACES_ITEM_TAG", R.string.drawer_item_search_places_title, false);
        back();
        assertShown(PLACES, R.string.drawer_item_places_title, true);
        assertFalse(activity.isFinishing());
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    private void assertShown(String tag, int title, boolean refresh) {
        for (String section : SECTIONS) {
            // Sections never added are skipped; each added one must be visible exactly when it is
            // the expected tag, and the tag is used as the failure message.
            if (section(section) != null) assertEquals(section, section.equals(tag), section(section).isVisible());
        }
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        // Checked on the item in the options menu, so it shows whether the refresh item is visible
        // for the current section.
        assertEquals(refresh, menuItem(R.id.action_refresh).isVisible());
    }
}

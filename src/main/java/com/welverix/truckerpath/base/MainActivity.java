/*
 * Hosts the app's sections as fragments in one content frame and switches between them through a
 * navigation drawer that opens from the END side. Each drawer row carries a string tag. A click on
 * a row either runs a one-off action (the Facebook page, the rate dialog, support) and re-checks
 * the current row, or calls selectDrawerItem, which adds a section's fragment once under its tag
 * and hides all the others. currentFragmentTag is shared state: it drives the back button, the
 * action bar title and whether the refresh item is shown, and it is saved and restored when the
 * activity is recreated. Back first closes the drawer, then lets a tabbed fragment return to its
 * main tab, then goes to the radius viewer, and only after that leaves the activity.
 */
package com.welverix.truckerpath.base;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.fragments.addnewplace.AddNewPlaceFragment;
import com.welverix.truckerpath.fragments.radiusviewer.RadiusViewerTabsFragment;
import com.welverix.truckerpath.fragments.searchplaces.SearchPlacesFragment;
import com.welverix.truckerpath.fragments.settings.SettingsFragment;
import com.welverix.truckerpath.fragments.signals.SignalsTabFragment;
import com.welverix.truckerpath.fragments.tripplanner.TripPlannerTabsFragment;
import com.welverix.truckerpath.fragments.weightstations.WeightStationsTabsFragment;
import com.welverix.truckerpath.rateapp.AppRater;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Each tag is used three ways: as the drawer row's tag, as the fragment manager tag for the
     * section, and as the Flurry event name in selectDrawerItem.
     */
    private static final String RADIUS_VIEWER_ITEM_TAG = "RADIUS_VIEWER_ITEM_TAG";
    private static final String TRIP_PLANNER_ITEM_TAG = "TRIP_PLANNER_ITEM_TAG";
    private static final String WEIGHT_STATIONS_ITEM_TAG = "WEIGHT_STATIONS_ITEM_TAG";
    private static final String SIGNALS_ITEM_TAG = "SIGNALS_ITEM_TAG";
    private static final String SEARCH_PLACES_ITEM_TAG = "SEARCH_PLACES_ITEM_TAG";
    private static final String ADD_NEW_PLACE_ITEM_TAG = "ADD_NEW_PLACE_ITEM_TAG";
    private static final String LIKE_ON_FACEBOOK_ITEM_TAG = "LIKE_ON_FACEBOOK_ITEM_TAG";
    private static final String RATE_APP_ITEM_TAG = "RATE_APP_ITEM_TAG";
    private static final String SEND_FEEDBACK_ITEM_TAG = "SEND_FEEDBACK_ITEM_TAG";

    /**
     * Header tags have no fragment; clicking a header only re-checks the current section's row.
     */
    private static final String GENERAL_HEADER_ITEM_TAG = "GENERAL_HEADER_ITEM_TAG";
    private static final String FEEDBACK_HEADER_ITEM_TAG = "FEEDBACK_HEADER_ITEM_TAG";

    private static final String CURRENT_FRAGMENT_TAG_KEY = "CURRENT_FRAGMENT_TAG_KEY";

    /**
     * Read by onCreateOptionsMenu to show or hide the refresh item, and set by updateMenu before
     * it rebuilds the menu.
     */
    private boolean showUpdateLocationItem = true;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerListAdapter adapter;
    /**
     * Tag of the section now shown; it is also the key used to find that section's fragment in the
     * fragment manager.
     */
    private String currentFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_dark)));
        setUpDrawer();
        // On a restore, the fragment manager brings back saved fragments, so the default section
        // is chosen only on a fresh start; a restore takes back which section is current.
        if (savedInstanceState == null) {
            selectDrawerItem(RADIUS_VIEWER_ITEM_TAG);
        } else {
            currentFragmentTag = savedInstanceState.getString(CURRENT_FRAGMENT_TAG_KEY);
            updateMenu(currentFragmentTag);
            getSupportActionBar().setTitle(fragmentTitle(currentFragmentTag));
        }

        // Runs on every creation, including restores, because it sits outside the if.
        AppRater.checkAndShowRateDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate put back the title and menu state for the section that was showing.
        outState.putString(CURRENT_FRAGMENT_TAG_KEY, currentFragmentTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so the Facebook SDK sees the app as active only
        // while it is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            // A tabbed section gets the first chance to handle back; if it switches to its main
            // tab, the press is used up.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (fragment instanceof SwitchableTabsHolder) {
                SwitchableTabsHolder holder = (SwitchableTabsHolder) fragment;
                if (holder.switchToMainTabIfPossible()) {
                    return;
                }
            }
            // The null check covers a restore whose saved tag was null. Any section other than the
            // radius viewer returns to it instead of finishing the activity.
            if (currentFragmentTag != null && !currentFragmentTag.equals(RADIUS_VIEWER_ITEM_TAG)) {
                selectDrawerItem(RADIUS_VIEWER_ITEM_TAG);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.action_refresh);
        // Visibility follows the flag that updateMenu last set for the current section.
        item.setVisible(showUpdateLocationItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action toggles the drawer; both branches check item for null before reading its
        // id.
        if (item != null && item.getItemId() == R.id.action_menu) {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        } else if (item != null && item.getItemId() == R.id.action_refresh) {
            TruckerPathApplication application = (TruckerPathApplication) getApplication();
            // Refresh asks the application-wide location manager for one location update.
            application.appLocationManager.requestSingleUpdate();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.right_shadow, GravityCompat.END);

        drawerList = (ListView) findViewById(R.id.drawer_list);

        // The order of this list fixes the row positions that getPositionByTag returns: the
        // headers sit at indices 0 and 6, and the radius viewer sits at 1.
        List<DrawerListItem> drawerItems = new ArrayList<DrawerListItem>();
        drawerItems.add(new DrawerListHeaderItem(getString(R.string.drawer_header_item_general), GENERAL_HEADER_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_places_title), R.drawable.ic_action_web_site, RADIUS_VIEWER_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_trip_planner_title), R.drawable.ic_action_directions, TRIP_PLANNER_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_weigh_stations_title), R.drawable.ic_action_weight_station, WEIGHT_STATIONS_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_search_places_title), R.drawable.ic_menu_find_holo_dark, SEARCH_PLACES_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_signals_title), R.drawable.ic_action_signals, SIGNALS_ITEM_TAG));
        drawerItems.add(new DrawerListHeaderItem(getString(R.string.drawer_header_item_feedback), FEEDBACK_HEADER_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_add_new_place), R.drawable.ic_action_new_place, ADD_NEW_PLACE_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_like_facebook_title), R.drawable.ic_action_facebook, LIKE_ON_FACEBOOK_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_rate_app_title), R.drawable.ic_star_small, RATE_APP_ITEM_TAG));
        drawerItems.add(new DrawerListIconItem(getString(R.string.drawer_item_send_feedback_title), R.drawable.ic_action_email, SEND_FEEDBACK_ITEM_TAG));

        // The layout id only reaches the ArrayAdapter constructor; the adapter inflates its own
        // row layouts.
        adapter = new DrawerListAdapter(this, R.layout.drawer_list_item, drawerItems);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tag comes from the plain view tag the adapter set in getView; the position
                // argument is not used.
                String tag = (String) view.getTag();
                int positionPrevious;
                if (tag.equals(GENERAL_HEADER_ITEM_TAG) || tag.equals(FEEDBACK_HEADER_ITEM_TAG)) {
                    // Moves the checked state back from the tapped header to the row of the
                    // section still shown.
                    positionPrevious = adapter.getPositionByTag(currentFragmentTag);
                    drawerList.setItemChecked(positionPrevious, true);
                } else if (tag.equals(LIKE_ON_FACEBOOK_ITEM_TAG)) {
                    //redirect to facebook and return back
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://m.facebook.com/ExampleFreight"));
                    // Leaves the activity without changing the section, so the next lines restore
                    // the current row's checked state.
                    startActivity(intent);
                    positionPrevious = adapter.getPositionByTag(currentFragmentTag);
                    drawerList.setItemChecked(positionPrevious, true);
                }  else if (tag.equals(RATE_APP_ITEM_TAG)) {
                    AppRater.showRateDialog(MainActivity.this);
                    positionPrevious = adapter.getPositionByTag(currentFragmentTag);
                    drawerList.setItemChecked(positionPrevious, true);
                } else if (tag.equals(SEND_FEEDBACK_ITEM_TAG)) {
                    AppRater.goToSupport(MainActivity.this);
                    positionPrevious = adapter.getPositionByTag(currentFragmentTag);
                    drawerList.setItemChecked(positionPrevious, true);
                } else {
                    // Every other tag names a section to show.
                    selectDrawerItem(tag);
                }
            }
        });
    }

    private void selectDrawerItem(String tag) {
        FlurryAgent.logEvent(tag);
        // Set before any later step so that updateMenu, onBackPressed and onSaveInstanceState all
        // see the new section.
        currentFragmentTag = tag;
        updateMenu(tag);
        // A fragment already added under this tag is reused, so the section keeps its state; a new
        // one is created only the first time.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (currentFragment == null) {
             currentFragment = newFragment(tag);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The isAdded check keeps a reused fragment from being added to the frame a second time.
        if (currentFragment != null && !currentFragment.isAdded()) {
            transaction.add(R.id.content_frame, currentFragment, tag);
        }

        // Every fragment other than the target is hidden rather than removed. The list can be null
        // before anything is added and can hold null entries, hence both checks.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment != currentFragment) {
                    transaction.hide(fragment);
                }
            }
        }
        transaction.show(currentFragment);
        transaction.commit();

        getSupportActionBar().setTitle(fragmentTitle(tag));

        int position = adapter.getPositionByTag(tag);
        // Checks the drawer row for the section just shown; for example, the radius viewer tag
        // checks row 1.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    private void updateMenu(String tag) {
        // The refresh item is shown for the three map-style sections and hidden for four others. A
        // tag outside both groups leaves the flag unchanged; for example, a later switch from
        // radius viewer to search places sets it to false.
        if (tag.equals(RADIUS_VIEWER_ITEM_TAG) || tag.equals(TRIP_PLANNER_ITEM_TAG) || tag.equals(WEIGHT_STATIONS_ITEM_TAG)) {
            showUpdateLocationItem = true;
        } else if (tag.equals(SEARCH_PLACES_ITEM_TAG) || tag.equals(ADD_NEW_PLACE_ITEM_TAG) || tag.equals(SIGNALS_ITEM_TAG) || tag.equals(LIKE_ON_FACEBOOK_ITEM_TAG)) {
            showUpdateLocationItem = false;
        }

        // Makes the system call onCreateOptionsMenu again so the new flag takes effect.
        invalidateOptionsMenu();
    }

    /**
     * Returns a new fragment for a section tag and null for any tag not listed, such as the
     * header, rate or feedback tags.
     */
    private Fragment newFragment(String tag) {
        Fragment fragment = null;
        if (tag.equals(RADIUS_VIEWER_ITEM_TAG)) {
            fragment = new RadiusViewerTabsFragment();
        } else if (tag.equals(TRIP_PLANNER_ITEM_TAG)) {
            fragment = new TripPlannerTabsFragment();
        } else if (tag.equals(WEIGHT_STATIONS_ITEM_TAG)) {
            fragment = new WeightStationsTabsFragment();
        } else if (tag.equals(SEARCH_PLACES_ITEM_TAG)) {
            fragment = new SearchPlacesFragment();
        } else if (tag.equals(ADD_NEW_PLACE_ITEM_TAG)) {
            fragment = new AddNewPlaceFragment();
        } else if (tag.equals(SIGNALS_ITEM_TAG)) {
            fragment = new SignalsTabFragment();
        } else if (tag.equals(LIKE_ON_FACEBOOK_ITEM_TAG)) {
            fragment = new SettingsFragment();
        }

        return fragment;
    }

    /**
     * Returns the action bar title for a section tag; the title matches the drawer row's text, and
     * an unlisted tag gives null.
     */
    private String fragmentTitle(String tag) {
        String title = null;
        if (tag.equals(RADIUS_VIEWER_ITEM_TAG)) {
            title = getString(R.string.drawer_item_places_title);
        } else if (tag.equals(TRIP_PLANNER_ITEM_TAG)) {
            title = getString(R.string.drawer_item_trip_planner_title);
        } else if (tag.equals(WEIGHT_STATIONS_ITEM_TAG)) {
            title = getString(R.string.drawer_item_weigh_stations_title);
        } else if (tag.equals(SEARCH_PLACES_ITEM_TAG)) {
            title = getString(R.string.drawer_item_search_places_title);
        } else if (tag.equals(ADD_NEW_PLACE_ITEM_TAG)) {
            title = getString(R.string.drawer_item_add_new_place);
        } else if (tag.equals(SIGNALS_ITEM_TAG)) {
            title = getString(R.string.drawer_item_signals_title);
        } else if (tag.equals(LIKE_ON_FACEBOOK_ITEM_TAG)) {
            title = getString(R.string.drawer_item_like_facebook_title);
        }

        return title;
    }

    /**
     * Lets code outside the activity return to the radius viewer section by the same path as a
     * drawer click.
     */
    public void navigateToMainScreen() {
        selectDrawerItem(RADIUS_VIEWER_ITEM_TAG);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Starts a Flurry session with the key from string resources; it is paired with
        // onEndSession in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}

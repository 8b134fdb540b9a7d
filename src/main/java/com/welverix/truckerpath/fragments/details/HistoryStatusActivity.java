package com.welverix.truckerpath.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.StatusHistory;
import com.welverix.truckerpath.parseservice.WeightStationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity which uses a {@link android.support.v4.view.ViewPager} to provide swipe between two
 * tabs:
 * 1) statusHistory to a listView
 * 2) statusHistory to a gridView
 */
public class HistoryStatusActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide fragments
     */
    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    /**
     * The {@link android.support.v4.view.ViewPager} that will display the object collection.
     */
    private ViewPager mViewPager;

    //region Fields
    public ServicePoint servicePoint;
    /**
    *  Contain all statusHistory for current servicePoint
    * */
    public List<WeightStationStatus> statuses;
    /**
     * The last history query's own result, for a listener that registers after it arrived
     */
    public List<WeightStationStatus> loadedStatuses;
    /**
     * Fragments register in onStart and unregister in onStop. Only registered listeners hear
     * about loads.
     */
    private List<HistoryStatusListener> listeners;
    //endregion

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //get servicePoint for which we want to show statusHistory
        servicePoint = ((TruckerPathApplication)getApplicationContext()).servicePointForDetails;
        // HistoryStatusListFragment reads this list by reference, so it is only cleared and
        // refilled, never reassigned. It must exist before the pager adapter creates that
        // fragment, and on a restore before super.onCreate, which creates it.
        statuses = new ArrayList<WeightStationStatus>();
        listeners = new ArrayList<HistoryStatusListener>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_history);

        // Create the adapter that will return a fragment for each of the sections
        // of the app.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();

        // Show the Up button in the action bar.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        //set activity title with servicePoint name
        String windowTitle = ( servicePoint.title == null ? "History"
                : "History: " + servicePoint.title);
        actionBar.setTitle(windowTitle);

        //set custom background left and top (and bottom from others) for ActionBar
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tab_dark)));
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_dark)));

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager, so the two stay in
        // step.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                // We can also use ActionBar.Tab#select() to do this if we have a reference to the
                // Tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mAppSectionsPagerAdapter.getPageTitle(i).toString())
                            .setTabListener(this));
        }

        //load statusHistory for current servicePoint
        loadHistory();
    }
    //endregion

    //region Core Methods
     /*
     * ActionBar */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status_history, menu);
        return super.onCreateOptionsMenu(menu);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes this screen rather than navigating to a parent.
            case android.R.id.home:
                this.finish();
                break;
            // Refresh falls through to default, which does nothing more.
            case R.id.action_refresh:
                loadHistory();
            default: break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    * Tabs
    * */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
    //endregion

    //region Methods
    public void addListener(HistoryStatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(HistoryStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Callbacks must not add or remove listeners. The list is iterated directly, and changing it
     * mid-loop throws ConcurrentModificationException.
     */
    private void notifyListenersLoaded(List<WeightStationStatus> result, ParseException e) {
        for (HistoryStatusListener listener : listeners) {
            if (listener != null) {
                listener.onHistoryStatusLoaded(result, e);
            }
        }
    }

    private void notifyListenersStartLoading() {
        for (HistoryStatusListener listener : listeners) {
            if (listener != null) {
                listener.onHistoryStatusStartLoading();
            }
        }
    }

    /**
     * Listeners are told first, so they can clear their views and show progress before the query
     * runs.
     */
    private void loadHistory() {
        notifyListenersStartLoading();

        StatusHistory.loadHistoryForStation(servicePoint, new StatusHistory.StatusHistoryCallback() {
            public void done(List<WeightStationStatus> statuses, ParseException e) {
                // Cleared in place because the list fragment's adapter reads this list. A null
                // result leaves it holding at most the current status.
                HistoryStatusActivity.this.statuses.clear();
                if (statuses != null)
                    HistoryStatusActivity.this.statuses.addAll(statuses);

                //previous query doesn't include the current servicePoint status, so add it manually;
                //a status never reported to the server has no date and is not history
                if (servicePoint.status.getUpdatedAt() != null
                        && !HistoryStatusActivity.this.statuses.contains(servicePoint.status)) {
                    HistoryStatusActivity.this.statuses.add(servicePoint.status);
                    //add new status and then resort list
                    Collections.sort(HistoryStatusActivity.this.statuses, new Comparator<WeightStationStatus>() {
                        public int compare(WeightStationStatus one, WeightStationStatus other) {
                            // Negated so the newest updatedAt comes first.
                            return -one.getUpdatedAt().compareTo(other.getUpdatedAt());
                        }
                    });
                }

                // Listeners get the query's own list, not the merged field. That list may be null
                // and does not include the appended current status. The list fragment reads the
                // shared field instead.
                loadedStatuses = statuses;
                notifyListenersLoaded(statuses, e);
            }
        });
    }
    //endregion

    //region Nested
    public static interface HistoryStatusListener {
        public void onHistoryStatusStartLoading();
        public void onHistoryStatusLoaded(List<WeightStationStatus> statuses, ParseException e);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside 0..1 give null; getCount keeps the pager within them.
            Fragment fragment = null;
            switch (i) {
                case 0: fragment = new HistoryStatusListFragment();
                    break;
                case 1:  fragment = new HistoryStatusChartFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // This static nested class has no activity reference, so titles come from the
            // application context.
            Resources r = TruckerPathApplication.getAppContext().getResources();
            String result = null;
            switch (position) {
                case 0: result = r.getString(R.string.history_list_title);
                    break;
                case 1: result = r.getString(R.string.history_chart_title);
                    break;
            }

            return result;
        }
    }
    //endregion
}

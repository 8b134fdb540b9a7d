/*
 * Shows one ServicePoint, taken from the application object, as action-bar tabs tied to a
 * ViewPager. Tab presses move the pager through onTabSelected, and swipes move the tab through the
 * page listener, so both inputs keep the two on the same index. DetailsPagerAdapter builds each
 * tab's fragment and records the live instance in tabFragments, which getTabFragment reads.
 * getServicePoint and setTab let other code reach the point and switch the page.
 */
package com.welverix.truckerpath.fragments.details;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.parseservice.ServicePoint;

/**
 * Details of the place in TruckerPathApplication.servicePointForDetails, in three swipeable tabs:
 * 0) main info, 1) reviews, 2) restaurants nearby.
 */
public class DetailsActivity extends ActionBarActivity implements ActionBar.TabListener {

    private ServicePoint servicePoint;
    private DetailsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the tab fragments are created, which ask for it in their onCreate; on a
        // restore, super.onCreate already creates them.
        servicePoint = ((TruckerPathApplication) getApplicationContext()).servicePointForDetails;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(servicePoint.title);
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tab_dark)));
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_dark)));

        // Assigned before the tabs are added: the first addTab selects its tab and calls
        // onTabSelected, which uses viewPager.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager, so the two stay in
        // step.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The onTabSelected that follows calls setCurrentItem with the page already shown,
                // which ViewPager ignores, so the two listeners don't bounce back and forth.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per page, in adapter order, so tab index i is page i; e.g. the third tab, index
        // 2, gets the restaurants title and shows page 2.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i).toString())
                    .setTabListener(this));
        }
    }

    public ServicePoint getServicePoint() {
        return servicePoint;
    }

    /**
     * position is a page index from 0 to 2; onPageSelected then selects the matching tab.
     */
    public void setTab(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * The live fragment of a tab, or null while the pager has not created it.
     */
    public Fragment getTabFragment(int position) {
        return pagerAdapter.tabFragments.get(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            // Only the home item finishes, and every item, home included, still goes on to the
            // default handling.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    private class DetailsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled as the pager creates or restores each tab's fragment.
         */
        private SparseArray<Fragment> tabFragments = new SparseArray<Fragment>();

        public DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new DetailsSectionFragment();
                case 1:
                    return new ReviewSectionFragment();
                default:
                    return new RestaurantsSectionFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter first looks for a fragment already in the manager under this
            // pager and position, as after a restore, and calls getItem only if none is found, so
            // recording here also catches restored fragments that getItem never made.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // A later call for the same position replaces the entry; entries are never removed.
            tabFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, which both map every position from 2 up to
            // the restaurants tab.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.details_tab_title);
                case 1:
                    return getString(R.string.reviews_tab_title);
                default:
                    return getString(R.string.restaurants_tab_title);
            }
        }
    }
}

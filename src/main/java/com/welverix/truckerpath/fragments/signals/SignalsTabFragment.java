/*
 * Builds a FragmentTabHost with two tabs on the child fragment manager, SignalsAllFragment first,
 * and lets a holder switch it back to that first tab. Because the children live in
 * getChildFragmentManager, BaseParentFragment can pass hidden changes on to them.
 */
package com.welverix.truckerpath.fragments.signals;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.base.BaseParentFragment;
import com.welverix.truckerpath.base.SwitchableTabsHolder;
import com.welverix.truckerpath.utils.view.TabUtils;

/**
 * Hosts the signals tabs: all signals newest first, and the same signals nearest first.
 */
public class SignalsTabFragment extends BaseParentFragment implements SwitchableTabsHolder {

    private static final String ALL_FRAGMENT_TAG = "ALL_FRAGMENT_TAG";
    private static final String NEARBY_FRAGMENT_TAG = "NEARBY_FRAGMENT_TAG";
    /**
     * Must match the order of the addTab calls below: all first, nearby second.
     */
    private static final int ALL_FRAGMENT_POSITION = 0;

    private FragmentTabHost tabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab host layout is shared with the radius viewer.
        tabHost = (FragmentTabHost) inflater.inflate(R.layout.fragment_radius_viewer_tabs, container, false);
        // setup must run before any addTab; tab content goes into the android.R.id.tabcontent
        // container of the inflated layout.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        TabUtils.addTab(getActivity(), tabHost, SignalsAllFragment.class,
                getString(R.string.signals_all), ALL_FRAGMENT_TAG, TabUtils.Style.Light);
        TabUtils.addTab(getActivity(), tabHost, SignalsNearbyFragment.class,
                getString(R.string.signals_nearby), NEARBY_FRAGMENT_TAG, TabUtils.Style.Light);
        // The tab host is the fragment's whole view, and tabHost stays set for
        // switchToMainTabIfPossible, which assumes onCreateView has run.
        return tabHost;
    }

    @Override
    public boolean switchToMainTabIfPossible() {
        // All signals is the main tab. False means no switch was needed.
        if (tabHost.getCurrentTabTag().equals(ALL_FRAGMENT_TAG)) {
            return false;
        }
        tabHost.setCurrentTab(ALL_FRAGMENT_POSITION);
        return true;
    }
}

/*
 * Hosts a list tab and a map tab for the radius viewer and opens on the map. It owns the service
 * point list that the map fragment fills, so both tabs share one list. The back-navigation hook
 * returns to the map tab when another tab is open.
 */
package com.welverix.truckerpath.fragments.radiusviewer;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.base.BaseParentFragment;
import com.welverix.truckerpath.base.SwitchableTabsHolder;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.view.TabUtils;

import java.util.ArrayList;
import java.util.List;

public class RadiusViewerTabsFragment extends BaseParentFragment implements SwitchableTabsHolder {

    private static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT_TAG";
    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
    /**
     * The positions match the order in which the tabs are added below: list first, then map.
     */
    private static final int LIST_FRAGMENT_POSITION = 0;
    private static final int MAP_FRAGMENT_POSITION = 1;
    private FragmentTabHost tabHost;
    private List<ServicePoint> servicePoints;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A new list is made each time the view is created; the map fragment picks up the
        // reference when its map is set up.
        servicePoints = new ArrayList<ServicePoint>();

        tabHost = (FragmentTabHost) inflater.inflate(R.layout.fragment_radius_viewer_tabs, container,
                false);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        TabUtils.addTab(getActivity(), tabHost, RadiusViewerListFragment.class,
                getString(R.string.places_list), LIST_FRAGMENT_TAG, TabUtils.Style.Light);
        TabUtils.addTab(getActivity(), tabHost, RadiusViewerMapFragment.class,
                getString(R.string.places_map), MAP_FRAGMENT_TAG, TabUtils.Style.Light);

        // By default, shows map.
        tabHost.setCurrentTab(MAP_FRAGMENT_POSITION);

        return tabHost;
    }

    public List<ServicePoint> getServicePoints() {
        return servicePoints;
    }

    @Override
    public boolean switchToMainTabIfPossible() {
        // False means the map tab was already current and nothing changed; true means it switched
        // back to the map.
        if (tabHost.getCurrentTabTag().equals(MAP_FRAGMENT_TAG)) {
            return false;
        } else {
            tabHost.setCurrentTab(MAP_FRAGMENT_POSITION);
            return true;
        }
    }

}

/*
 * Hosts the weight station list and map as two tabs in a FragmentTabHost, and owns the station
 * list that both child fragments share through getServicePoints. Each onCreateView creates a new
 * empty list, so child fragments created afterwards bind to that new list. The map tab counts as
 * the main tab and opens first.
 */
package com.welverix.truckerpath.fragments.weightstations;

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

public class WeightStationsTabsFragment extends BaseParentFragment implements SwitchableTabsHolder{

	private static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT_TAG";
	private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
	private static final int LIST_FRAGMENT_POSITION = 0;
	/**
	 * These indices follow the order of the addTab calls below, so reordering those calls changes
	 * which tab each position selects.
	 */
	private static final int MAP_FRAGMENT_POSITION = 1;

	private FragmentTabHost tabHost;
	private List<ServicePoint> weightStations;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		weightStations = new ArrayList<ServicePoint>();

		tabHost = (FragmentTabHost) inflater.inflate(R.layout.fragment_weight_stations_tabs, container, false);
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		TabUtils.addTab(getActivity(), tabHost, WeightStationsListFragment.class, getString(R.string.station_list), LIST_FRAGMENT_TAG, TabUtils.Style.Light);
		TabUtils.addTab(getActivity(), tabHost, WeightStationsMapFragment.class, getString(R.string.station_map), MAP_FRAGMENT_TAG, TabUtils.Style.Light);
		tabHost.setCurrentTab(MAP_FRAGMENT_POSITION);
		return tabHost;
	}

	public List<ServicePoint> getServicePoints(){
		// Returns the live list, which the map tab fills and sorts in place and the list tab
		// displays.
		return weightStations;
	}

	@Override
	public boolean switchToMainTabIfPossible() {
		boolean result = true;
		// Being on the map tab already means there is nothing to switch, reported as false; from
		// the list tab it switches to the map and reports true.
		if(tabHost.getCurrentTabTag().equals(MAP_FRAGMENT_TAG)){
			result = false;
		}else{
			tabHost.setCurrentTab(MAP_FRAGMENT_POSITION);
		}

		return result;
	}
}

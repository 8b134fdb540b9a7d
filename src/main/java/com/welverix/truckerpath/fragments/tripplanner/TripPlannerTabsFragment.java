/*
 * Hosts a list tab and a map tab in a FragmentTabHost and starts on the map tab. The "new plan"
 * menu action asks the map fragment for a forced route dialog. From another tab it sets the map
 * fragment's forceShowDialog flag and switches to the map tab. On the map tab it sets the flag and
 * calls showTripPlanner on the map fragment directly. switchToMainTabIfPossible moves to the map
 * tab and reports whether a switch took place.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.base.BaseParentFragment;
import com.welverix.truckerpath.base.SwitchableTabsHolder;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.view.TabUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list and map tabs. Owns the servicePoints list the map fragment shares, and the
 * noPointsOnTheRoute flag both children read.
 */
public class TripPlannerTabsFragment extends BaseParentFragment implements SwitchableTabsHolder {

	private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
	private static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT_TAG";

	private static final int LIST_FRAGMENT_POSITION = 0;
	/**
	 * Positions follow the order in which onCreateView adds the tabs: list first, map second.
	 */
	static final int MAP_FRAGMENT_POSITION = 1;

	private List<ServicePoint> servicePoints;
	public boolean noPointsOnTheRoute;

	private FragmentTabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.action_new_plan:
			showTripPlanner();
		}
		// Every item, including the handled one, also goes on to the superclass.
		return super.onOptionsItemSelected(menuItem);
	}

	void showTripPlanner() {
		// On another tab the dialog is not opened here; it opens when the map fragment next runs
		// showTripPlanner with the flag set.
		if(!tabHost.getCurrentTabTag().equals(MAP_FRAGMENT_TAG)){
			TripPlannerMapFragment mapFragment = (TripPlannerMapFragment)getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			mapFragment.forceShowDialog = true;
			setCurrentTab(MAP_FRAGMENT_POSITION);
		}else{
			((TripPlannerMapFragment)getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG)).forceShowDialog = true;
			((TripPlannerMapFragment)getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG)).showTripPlanner();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tripplanner, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A new list is made on each view creation; the map fragment's setUpMap binds to whichever
		// list exists at that time.
		servicePoints = new ArrayList<>();

		tabHost = (FragmentTabHost) inflater.inflate(R.layout.fragment_trip_planner_tabs, container, false);

		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		TabUtils.Style styledIcon = TabUtils.Style.Light;
		TabUtils.addTab(getActivity(), tabHost, TripPlannerListFragment.class,
                getString(R.string.route_list),
                LIST_FRAGMENT_TAG, styledIcon);

		TabUtils.addTab(getActivity(), tabHost, TripPlannerMapFragment.class,
                getString(R.string.route_map),
                MAP_FRAGMENT_TAG, styledIcon);

		setCurrentTab(MAP_FRAGMENT_POSITION);

		return tabHost;
	}

	public List<ServicePoint> getServicePoints() {
		return servicePoints;
	}

	public void setCurrentTab(int position) {
		tabHost.setCurrentTab(position);
	}

	public Fragment getCurrentTabFragment() {
		// Looks up the child fragment by the current tab's tag, so it returns null if no fragment
		// has been added under that tag.
		return getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
	}

	@Override
	public boolean switchToMainTabIfPossible() {
		// Returns false when the map tab is already current, so the caller knows that nothing was
		// switched.
		if (tabHost.getCurrentTabTag().equals(MAP_FRAGMENT_TAG)) {
			return false;
		}

		tabHost.setCurrentTab(MAP_FRAGMENT_POSITION);
		return true;
	}
}

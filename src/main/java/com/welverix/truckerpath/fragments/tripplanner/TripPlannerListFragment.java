/*
 * Lists the service points of the current trip, with text search, location-driven updates and a
 * prompt when no route is set. The list is borrowed from the parent TripPlannerTabsFragment, so
 * this fragment works only as that fragment's child. A PlacesListAdapter shows the list, and its
 * filter drives the nothing-found message. Location updates are connected in onResume and dropped
 * in onPause. The parent calls onParentHiddenChanged to run those same steps when it is hidden or
 * shown.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.OnParentHiddenChangedListener;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.placeslist.PlacesListAdapter;
import com.welverix.truckerpath.fragments.placeslist.SearchTextView;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.view.ViewUtils;

import java.util.List;

public class TripPlannerListFragment extends Fragment implements Filter.FilterListener, OnParentHiddenChangedListener {

    private PlacesListAdapter adapter;
    private View currentRouteIsNotSet;
    private List<ServicePoint> servicePoints;
    private AppLocationManager appLocationManager;
    private ImageView cancelFilteringButton;
    private SearchTextView searchTextView;
    private TextView noPlacesTextView;
    private View searchPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the parent, which must be a TripPlannerTabsFragment or the cast fails.
        servicePoints = ((TripPlannerTabsFragment) getParentFragment()).getServicePoints();

        adapter = new PlacesListAdapter(getActivity(), R.layout.place_list_item, servicePoints, false);
        // Changes to the adapter notify the list view on their own, with no explicit
        // notifyDataSetChanged.
        adapter.setNotifyOnChange(true);

        TruckerPathApplication application = (TruckerPathApplication) getActivity().getApplication();
        appLocationManager = application.appLocationManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trip_planner_list, container, false);

        ListView listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                ((TruckerPathApplication) getActivity().getApplication()).servicePointForDetails = adapter.getItem(position);

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                startActivity(intent);
            }
        });

        currentRouteIsNotSet = v.findViewById(R.id.current_route_not_set);
        // Hidden until onResume finds there are no points.
        currentRouteIsNotSet.setVisibility(View.GONE);

        Button newRouteButton = (Button) v.findViewById(R.id.new_route_button);
        // Sends the user to the map tab to set a route.
        newRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TripPlannerTabsFragment) getParentFragment()).setCurrentTab(TripPlannerTabsFragment.MAP_FRAGMENT_POSITION);
            }
        });

        // search view
        searchPanel = v.findViewById(R.id.search_panel);
        searchTextView = (SearchTextView) v.findViewById(R.id.search_view);
        // This fragment is passed as the filter listener; onFilterComplete toggles the
        // nothing-found text.
        searchTextView.setFilter(adapter.getFilter(), this);

        cancelFilteringButton = (ImageView) v.findViewById(R.id.cancel_filtering_button);
        cancelFilteringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also hides this button through the afterTextChanged watcher
                // below.
                searchTextView.setText("");
                ViewUtils.closeKeyboard(getActivity());
            }
        });

        cancelFilteringButton.setVisibility(View.GONE);

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is search text.
                cancelFilteringButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        noPlacesTextView = (TextView) v.findViewById(R.id.nothing_found_text_view);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The not-set prompt shows for an empty list unless the parent flags that there are no
        // points on the route.
        if (servicePoints.size() == 0 && !((TripPlannerTabsFragment) getParentFragment()).noPointsOnTheRoute) {
            currentRouteIsNotSet.setVisibility(View.VISIBLE);
        }

        // With nothing to search, the search panel is hidden for an empty list.
        searchPanel.setVisibility(servicePoints.size() == 0 ? View.GONE : View.VISIBLE);

        if (!isDetached()) {
            appLocationManager.connect(getActivity());
            // Each location change calls updateData with the current search text, keeping the
            // filter applied.
            appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {
                @Override
                public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
                    adapter.updateData(searchTextView.getText().toString());
                }
            });
        }

        // Logged on every resume, including each time the parent is shown again.
        FlurryAgent.logEvent("TripPlanner.ListView");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isDetached()) {
            // Pairs with the connect call in onResume.
            appLocationManager.disconnect();
        }

        ViewUtils.closeKeyboard(getActivity());
    }

    @Override
    public void onFilterComplete(int count) {
        // Zero matches shows the nothing-found text; any match hides it.
        noPlacesTextView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onParentHiddenChanged(boolean hidden) {
        // Hiding a parent fragment does not pause its children, so the lifecycle methods are
        // called directly to stop and restart location updates.
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }
}

/*
 * Shows the restaurants near the current service point in a details tab, with a progress bar while
 * loading and a message when nothing is found or there is no network. The service point is read
 * from the host activity in onCreate, and the list and its adapter are built in onCreateView.
 * Every onResume starts a fresh fetch whose callback refills that shared list. Tapping a row opens
 * a map screen for that restaurant.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.fragments.showonmap.ShowOnTheMapActivity;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class RestaurantsSectionFragment extends Fragment {
    private List<NearbyRestaurantsFetcher.Restaurant> restaurants;

    private RestaurantsArrayAdapter adapter;
    private TextView nothingFoundTextView;
    private ProgressBar progressBar;
    private ServicePoint servicePoint;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be DetailsActivity or this cast throws. This runs before onCreateView, so
        // the adapter built there receives a set service point.
        this.servicePoint = ((DetailsActivity)getActivity()).getServicePoint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            FlurryAgent.logEvent("Details.Restaurants");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_restaurants, container, false);

        // A new empty list is made for each view, and both the adapter and the load callback act
        // on this one instance.
        restaurants = new ArrayList<NearbyRestaurantsFetcher.Restaurant>();

        adapter = new RestaurantsArrayAdapter(getActivity(), R.layout.restaurant_list_item,
                restaurants,
                servicePoint);

        ListView listView = (ListView)rootView.findViewById(R.id.restaurants_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row is read back through the adapter's overridden getItem, which indexes the
                // same list the rows were drawn from.
                NearbyRestaurantsFetcher.Restaurant restaurant =  (NearbyRestaurantsFetcher.Restaurant)adapterView.getAdapter().getItem(i);

                Intent intent = new Intent(getActivity(), ShowOnTheMapActivity.class);
                intent.putExtra("TITLE_KEY", restaurant.name);
                intent.putExtra("DRAWABLE_ID_KEY", R.drawable.pin_restaurant);
                intent.putExtra("LATITUDE_KEY", restaurant.geometry.location.latitude);
                intent.putExtra("LONGITUDE_KEY", restaurant.geometry.location.longitude);
                startActivity(intent);
            }
        });

        nothingFoundTextView = (TextView) rootView.findViewById(R.id.nothing_found_text_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this tab or returning from the map screen
        // triggers a new fetch.
        loadRestaurants();

        Log.e("TruckerPath", "onResume:");
    }

    private void loadRestaurants() {
        if (AppConnectionManager.isNetworkAvailable(getActivity())) {
            // The spinner appears only on a first load; on a refresh the old rows stay visible
            // until the callback replaces them.
            if (restaurants.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
            nothingFoundTextView.setVisibility(View.GONE);

            NearbyRestaurantsFetcher fetcher = new NearbyRestaurantsFetcher(getActivity(), servicePoint,
                    500, new NearbyRestaurantsFetcher.NearbyRestaurantsFetcherDelegate() {
                @Override
                public void onRestaurantsLoaded(List<NearbyRestaurantsFetcher.Restaurant> restaurants) {
                    progressBar.setVisibility(View.GONE);
                    // Clear and addAll act on the same list rather than replacing it, so the
                    // adapter sees the new rows after notifyDataSetChanged.
                    RestaurantsSectionFragment.this.restaurants.clear();
                    RestaurantsSectionFragment.this.restaurants.addAll(restaurants);
                    adapter.notifyDataSetChanged();
                    // The message is shown only when no restaurants come back; otherwise it stays
                    // hidden from the earlier GONE.
                    if (RestaurantsSectionFragment.this.restaurants.size() == 0) {
                        nothingFoundTextView.setText("No items found");
                        nothingFoundTextView.setVisibility(View.VISIBLE);
                    }
                }
            });

            fetcher.execute();
        }
        else {
            // Offline, old rows are dropped so the message is not shown beside stale results.
            restaurants.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            nothingFoundTextView.setText("No internet connection");
            nothingFoundTextView.setVisibility(View.VISIBLE);
        }
    }
}

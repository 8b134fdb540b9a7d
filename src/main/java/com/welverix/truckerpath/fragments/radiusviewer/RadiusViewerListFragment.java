/*
 * Shows the radius viewer's service points as a searchable list and opens details when a row is
 * tapped. The points come from the parent RadiusViewerTabsFragment in onCreate and go into a
 * PlacesListAdapter whose filter is driven by a SearchTextView. Filter completions toggle the
 * "nothing found" text, and a cancel button clears the search. The location manager is connected
 * on resume and disconnected on pause; location updates refresh the list with the current search
 * text. When the parent is hidden or shown, onPause and onResume run directly.
 */
package com.welverix.truckerpath.fragments.radiusviewer;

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

/**
 * Fragment that shows the places list tab of the radius viewer
 */
public class RadiusViewerListFragment extends Fragment implements Filter.FilterListener, OnParentHiddenChangedListener {

    private AppLocationManager appLocationManager;
    private List<ServicePoint> servicePoints;
    private PlacesListAdapter adapter;

    private View searchPanel;
    private SearchTextView searchTextView;
    private ImageView cancelFilterButton;
    private TextView noPlacesTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent fragment must be a RadiusViewerTabsFragment, or this cast fails.
        servicePoints = ((RadiusViewerTabsFragment) getParentFragment()).getServicePoints();
        // Weigh-station mode is off here, so every row uses the point's own pin.
        adapter = new PlacesListAdapter(getActivity(), R.layout.place_list_item, servicePoints, false);

        TruckerPathApplication application = (TruckerPathApplication) getActivity().getApplication();
        appLocationManager = application.appLocationManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_radius_viewer_list, container, false);

        ListView listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped point goes to DetailsActivity through the application's
            // servicePointForDetails field; getItem indexes the filtered rows, so the right point
            // is picked while a search is active.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long itemId) {
                ((TruckerPathApplication) getActivity().getApplication()).
                        servicePointForDetails = adapter.getItem(itemIndex);
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                startActivity(intent);
            }
        });

        searchPanel = v.findViewById(R.id.search_panel);

        searchTextView = (SearchTextView) v.findViewById(R.id.search_view);
        Filter filter = adapter.getFilter();
        // This fragment is the listener, so onFilterComplete runs after each filter pass started
        // by typing.
        searchTextView.setFilter(filter, this);

        noPlacesTextView = (TextView) v.findViewById(R.id.nothing_found_text_view);

        cancelFilterButton = (ImageView) v.findViewById(R.id.cancel_filtering_button);
        cancelFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires SearchTextView's watcher, which filters with empty text
                // and restores all rows.
                searchTextView.setText("");
                ViewUtils.closeKeyboard(getActivity());
            }
        });

        // Hidden at start because the search box begins empty.
        cancelFilterButton.setVisibility(View.GONE);

        // Show the cancel button only while there is filter text
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including clearing, so an event is logged each time.
                cancelFilterButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                FlurryAgent.logEvent("Places.ListView.Filter");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // switch empty/search views
        boolean isEmpty = servicePoints.size() == 0;
        // Emptiness is judged on the full list from the parent, not on the filtered rows; with no
        // points, the search panel is hidden.
        noPlacesTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        searchPanel.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Connected on each resume and paired with the disconnect in onPause.
        connectLocationManager();

        FlurryAgent.logEvent("Places.ListView");
    }

    @Override
    public void onPause() {
        super.onPause();
        disconnectLocationManager();
        ViewUtils.closeKeyboard(getActivity());
    }

    private void connectLocationManager() {
        // Skipped when the fragment is detached from its activity.
        if (!this.isDetached()) {
            appLocationManager.connect(getActivity());
            appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {
                @Override
                public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
                    // Reapplies the current search text over all items, so rows stay filtered and
                    // distances are redrawn from the new location.
                    adapter.updateData(searchTextView.getText().toString());
                }
            });
        }
    }

    private void disconnectLocationManager() {
        if (!this.isDetached()) {
            appLocationManager.disconnect();
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Driven by filter results, so "nothing found" also appears when a search matches no
        // points.
        noPlacesTextView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onParentHiddenChanged(boolean hidden) {
        // Hiding the parent tab runs onPause, which disconnects location and closes the keyboard;
        // showing it runs onResume to reconnect.
        if (hidden) {
            onPause();
        } else {
            onResume();
        }

    }
}

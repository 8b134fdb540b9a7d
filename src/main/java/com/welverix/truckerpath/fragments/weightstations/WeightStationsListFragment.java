/*
 * Shows the weight stations held by the parent tab fragment as a searchable list, and opens the
 * details screen for a tapped row. The list it shows is the same List object that the map tab
 * fills and re-sorts. The adapter therefore refreshes from that list on resume and on each new
 * position, and never loads stations itself. Typing in the search view runs the adapter's Filter,
 * and onFilterComplete shows or hides the empty-result message. The parent passes its hidden state
 * through onParentHiddenChanged, which reuses onPause and onResume.
 */
package com.welverix.truckerpath.fragments.weightstations;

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

public class WeightStationsListFragment extends Fragment implements Filter.FilterListener, OnParentHiddenChangedListener{

	private AppLocationManager appLocationManager;

	private List<ServicePoint> weightStations;

	private PlacesListAdapter adapter;

	private ImageView cancelFilteringButton;
	private TextView noPlacesTextView;
	private View searchPanel;

	private SearchTextView searchTextView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Takes the parent's live list, not a copy. The parent creates it in its onCreateView, so
		// this needs the parent's view to exist first and the parent to be a
		// WeightStationsTabsFragment, or the cast fails.
		weightStations = ((WeightStationsTabsFragment)getParentFragment()).getServicePoints();
		adapter = new PlacesListAdapter(getActivity(), R.layout.place_list_item, weightStations, true);

		TruckerPathApplication application = (TruckerPathApplication)getActivity().getApplication();
		appLocationManager = application.appLocationManager;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_radius_viewer_list, container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TruckerPathApplication application = (TruckerPathApplication)getActivity().getApplication();
				// The chosen station reaches DetailsActivity through the application object rather
				// than the Intent, so it must be set before startActivity.
				application.servicePointForDetails = adapter.getItem(position);

				Intent intent = new Intent(getActivity(), DetailsActivity.class);
				startActivity(intent);
			}
		});

		searchPanel = rootView.findViewById(R.id.search_panel);
		searchTextView = (SearchTextView) rootView.findViewById(R.id.search_view);
		Filter filter = adapter.getFilter();
		// Passing this as the listener makes every filter pass end in onFilterComplete with the
		// count of matching rows.
		searchTextView.setFilter(filter, this);

		noPlacesTextView = (TextView) rootView.findViewById(R.id.nothing_found_text_view);

		cancelFilteringButton = (ImageView) rootView.findViewById(R.id.cancel_filtering_button);
		cancelFilteringButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchTextView.setText("");
				ViewUtils.closeKeyboard(getActivity());
			}
		});
		// Starts hidden because the search box starts empty; the watcher below keeps it visible
		// only while there is text.
		cancelFilteringButton.setVisibility(View.GONE);

		searchTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				cancelFilteringButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		// With no stations at all, the search panel has nothing to search, so it is hidden and the
		// empty message shown. Once filtering runs, onFilterComplete takes over the message.
		noPlacesTextView.setVisibility(weightStations.size() == 0 ? View.VISIBLE : View.GONE);
		searchPanel.setVisibility(weightStations.size() == 0 ? View.GONE : View.VISIBLE);

		// Reapplies the current query so the rows reflect stations the map tab added, removed or
		// re-sorted while this tab was away.
		adapter.updateData(searchTextView.getText().toString());

		if(!isDetached()){
			appLocationManager.connect(getActivity());
			appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {
				@Override
				public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
					// Each new position refreshes the rows and keeps the query, so typed search
					// text survives a location update.
					adapter.updateData(searchTextView.getText().toString());
				}
			});
		}

		FlurryAgent.logEvent("WeighStations.ListView");
	}

	@Override
	public void onPause(){
		super.onPause();

		if(!isDetached()){
			appLocationManager.disconnect();
		}
		ViewUtils.closeKeyboard(getActivity());
	}

	@Override
	public void onFilterComplete(int count) {
		noPlacesTextView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onParentHiddenChanged(boolean hidden) {
		if(hidden){
			// Hiding the parent is treated like this fragment pausing: location updates stop and
			// the keyboard closes even though the fragment itself is not paused.
			onPause();
		}else{
			onResume();
		}
	}

}

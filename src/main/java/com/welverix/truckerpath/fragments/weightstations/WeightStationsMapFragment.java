/*
 * Draws weight stations on a Google map around a search point, with one marker per station and a
 * radius circle, and opens the details screen from an info window tap. Stations come from a local
 * lookup within the circle radius and get statuses loaded when the network is available.
 * updatePoints then diffs the result against the shared list from the parent tab fragment, which
 * the list tab also reads. Reloads come from camera moves after a user touch and from location
 * fixes until the first zoom fit completes. setUpMap must run before populateMap or updatePoints,
 * since it creates the marker map and binds the shared list.
 */
package com.welverix.truckerpath.fragments.weightstations;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.base.OnParentHiddenChangedListener;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.mapinfoview.TruckerPathInfoWindowAdapter;
import com.welverix.truckerpath.fragments.placeslist.PlacesComparator;
import com.welverix.truckerpath.fragments.radiusviewer.TouchableLayout;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightStationsMapFragment extends BaseMapFragment implements GoogleMap.OnCameraChangeListener, OnParentHiddenChangedListener{

	private AppLocationManager appLocationManager;
	private List<ServicePoint> weightStations;

	private ProgressBar progressBar;
	
	private Circle circle;
	/**
	 * Maps each drawn station to its marker. The info window adapter gets this same map object and
	 * the info window click searches it, so entries must be replaced whenever markers are redrawn.
	 */
	private HashMap<ServicePoint,Marker> weightStationToMarkerMap;
	private boolean alreadyShownNoNetworkDialog;
	/**
	 * Stays true until the first zoom fit after a location fix finishes; while it is true,
	 * automatic location updates can still reload stations.
	 */
	private boolean isFirstTime = true;
	/**
	 * Cleared by a marker tap and set again by the next finger-down on the map, so the camera move
	 * after a marker tap does not reload stations.
	 */
	private boolean canUpdateForCameraChange = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View rootView = inflater.inflate(R.layout.fragment_weight_stations_map, container, false);
		FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.INVISIBLE);

		// The map view is wrapped so touches can be seen before the map handles them; that is how
		// a user drag re-enables camera-driven reloads.
		TouchableLayout touchableLayout = new TouchableLayout(getActivity());
		touchableLayout.setDelegate(new TouchableLayout.TouchableLayoutDelegate() {
			@Override
			public void onTouchEvent(MotionEvent ev) {
				if(ev.getAction() == MotionEvent.ACTION_DOWN){
					canUpdateForCameraChange = true;
				}
			}
		});

		View mapView = super.onCreateView(inflater, container, bundle);
		touchableLayout.addView(mapView);
		mapContainer.addView(touchableLayout);

		return rootView;
	}


	@Override
	public void onResume(){
		super.onResume();
		connectLocationManager();
		
		// Redraws only when something is cached to redraw: circle is non-null only after
		// updatePoints has run once, and populateMap reads the circle and markers kept from that
		// run.
		if(!isDetached() && isVisible() && weightStations != null && weightStations.size() != 0 && circle != null){
			clearMap();
			populateMap();
		}
		
		placesSettingsOpenButton.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		TruckerPathApplication application = (TruckerPathApplication)getActivity().getApplication();
		appLocationManager = application.appLocationManager;
	}

	@Override
	public void onPause(){
		super.onPause();
		disconnectLocationManager();
	}

	@Override
	protected void setUpMap(GoogleMap map) {
		map.setMyLocationEnabled(true);

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				canUpdateForCameraChange = false;
				// Returning false keeps the map's default marker handling, which shows the info
				// window and moves the camera to the marker.
				return false;
			}
		});
		// Binding here rather than in onCreate leaves weightStations null until the map is ready,
		// which onResume checks before redrawing.
		weightStations = ((WeightStationsTabsFragment)getParentFragment()).getServicePoints();
		weightStationToMarkerMap = new HashMap<ServicePoint, Marker>();

		map.setOnCameraChangeListener(this);

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker clickedMarker) {
				ServicePoint servicePoint = null;
				// Finds the station whose marker was clicked by walking the whole map; with no
				// match, servicePointForDetails is set to null.
				for (Map.Entry<ServicePoint, Marker> entry : weightStationToMarkerMap.entrySet()) {
					if (clickedMarker.equals(entry.getValue())) {
						servicePoint = entry.getKey();
					}
				}
				TruckerPathApplication application = (TruckerPathApplication)getActivity().getApplication();
				application.servicePointForDetails = servicePoint;

				Intent intent = new Intent(getActivity(), DetailsActivity.class);
				startActivity(intent);
			}
		});
		map.setInfoWindowAdapter(new TruckerPathInfoWindowAdapter(getActivity(), weightStationToMarkerMap));

		Location lastLocation = appLocationManager.getLastLocation();
		// Needs getLastLocation to return a non-null Location; the camera starts there at zoom
		// level 10 before any stations load.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10));
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden){
			// Clearing removes the drawn shapes, but the circle and marker objects stay referenced
			// so populateMap can redraw from them. Before the map is set up there is nothing drawn.
			if (map != null) clearMap();
			disconnectLocationManager();
		}else{
			connectLocationManager();
			
			if (map != null) {
				clearMap();
				populateMap();
			}

			FlurryAgent.logEvent("WeighStations.MapView");
		}
	}

	private void connectLocationManager(){
		if(!isDetached()){
			appLocationManager.connect(getActivity());
			appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {
				@Override
				public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
					// Null fixes are ignored. Before the first zoom fit an automatic fix goes
					// through; after it, only non-automatic updates reload stations.
					if(location == null || (!isFirstTime && isAuto)) {
						return;
					}
					final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
					
					loadWeighStationsStatus(latLng, new LoadStatusesCallback() {
						@Override
						public void done(List<? extends ServicePoint> weighStations) {
							List<LatLng> latLngs = new ArrayList<LatLng>();
							for(ServicePoint servicePoint: weighStations){
								latLngs.add(servicePoint.latLng);
							}
							// add our LatLng cause we start search from here
							latLngs.add(0, latLng);

							// isFirstTime is cleared only in onFinish. If the camera animation is
							// cancelled it stays true, so the next automatic fix tries the fit
							// again.
							GoogleMapUtils.fixZoomForFirstNearestPoints(map, latLngs, 10, new GoogleMap.CancelableCallback() {
								@Override
								public void onFinish() {
									isFirstTime = false;
								}
								@Override
								public void onCancel() {
								}
							});
						}
					});
				}
			});
		}
	}

	private void disconnectLocationManager(){
		if(!isDetached()){
			appLocationManager.disconnect();
		}
	}
	
	void clearMap(){
		map.clear();
	}

	void populateMap(){
		// Rebuilds the circle from the previous one's center, radius and stroke, then replaces the
		// field so the next updatePoints removes the circle that is actually drawn.
		if(circle != null){
			circle = map.addCircle(new CircleOptions()
			.center(circle.getCenter())
			.radius(circle.getRadius())
			.strokeColor(circle.getStrokeColor())
			.strokeWidth(circle.getStrokeWidth())
			);
		}

		for(ServicePoint weightStation : weightStations){
			// Assumes every listed station has a marker entry. updatePoints adds an entry for each
			// station it puts in the list and removes both together, which keeps them in step.
			Marker oldMarker = weightStationToMarkerMap.get(weightStation);
			Marker newMarker = map.addMarker(new MarkerOptions()
				.position(oldMarker.getPosition())
				.title(oldMarker.getTitle())
				.icon(BitmapDescriptorFactory.fromResource(
							WeightStationStatus.getStatusPinResource(weightStation.status)))
			);
			// Replacing the entry keeps the info window lookup pointing at the marker now on the
			// map.
			weightStationToMarkerMap.put(weightStation, newMarker);
		}
	}

	void updatePoints(LatLng latLng,List<? extends ServicePoint> newWeightStations){
		if(circle != null){
			// Only one circle is on the map at a time; the old one is removed before a new one is
			// drawn at latLng.
			circle.remove();
		}
		Resources resources = TruckerPathApplication.getAppContext().getResources();

		circle = map.addCircle(
				new CircleOptions()
				.center(latLng)
				.radius(resources.getInteger(R.integer.circle_radius_in_meters))
				.strokeColor(resources.getColor(R.color.trucker_path_blue))
				.strokeWidth(resources.getInteger(R.integer.circle_width))
				);

		// add new points
		List<ServicePoint> itemsToAdd = new ArrayList<ServicePoint>(newWeightStations);
		// The diff relies on ServicePoint equality. For current {A, B} and new {B, C}, itemsToAdd
		// is {C} and itemsToRemove is {A}, while B keeps its existing marker.
		itemsToAdd.removeAll(weightStations);
		// remove old points
		List<ServicePoint> itemsToRemove = new ArrayList<ServicePoint>(weightStations);
		itemsToRemove.removeAll(newWeightStations);

		for(ServicePoint weightStation : itemsToRemove){
			Marker marker = weightStationToMarkerMap.get(weightStation);
			if(marker != null){
				marker.remove();
			}
			weightStationToMarkerMap.remove(weightStation);
			weightStations.remove(weightStation);
		}

		for(ServicePoint weightStation : itemsToAdd){
			weightStations.add(weightStation);
			Marker marker = map.addMarker(new MarkerOptions()
			.position(weightStation.latLng)
			.title(weightStation.title)
			.icon(BitmapDescriptorFactory.fromResource(
						WeightStationStatus.getStatusPinResource(weightStation.status)))
			);
			weightStationToMarkerMap.put(weightStation, marker);
		}
		// The shared list is re-sorted in place after every update, using the last known location,
		// so the list tab sees that order.
		Collections.sort(weightStations, new PlacesComparator(appLocationManager.getLastLocation()));
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Skipped after a marker tap until the next touch. Otherwise each camera change loads
		// stations around the map center with no completion callback.
		if(canUpdateForCameraChange){
			LatLng mapCenterLatLng = getMapCenterLatLng();
			loadWeighStationsStatus(mapCenterLatLng, null);
		}
	}

	private void loadWeighStationsStatus(final LatLng latLng, final LoadStatusesCallback callback){
		Resources resources = getResources();
		// Nearby stations come from the local helper first, within the same radius the circle is
		// drawn with.
		final List<? extends ServicePoint> weightStations = pointsDbHelper.getNearbyWeightStations(latLng, resources.getInteger(R.integer.circle_radius_in_meters));

		if(AppConnectionManager.isNetworkAvailable(getActivity())){
			// Resetting the flag while the network works lets the dialog appear again after the
			// next loss of network.
			alreadyShownNoNetworkDialog = false;
			WeightStationStatus.loadStatusesForStations(weightStations, new WeightStationStatus.WeightStationStatusesCallback() {
				@Override
				public void done(List<? extends ServicePoint> weighStations, ParseException e) {
					// The loaded result is drawn inside the callback, so markers appear only after
					// the status load reports back.
					updatePoints(latLng, weighStations);
					if(callback != null){
						callback.done(weighStations);
					}
				}
			});
		}else{
			if(!alreadyShownNoNetworkDialog){
				alreadyShownNoNetworkDialog = true;
				AppConnectionManager.showNoNetworkDialog(getActivity());
			}
			// Offline, the stations from the local lookup are drawn directly with whatever status
			// they already carry.
			updatePoints(latLng, weightStations);
			if(callback != null){
				callback.done(weightStations);
			}
		}
	}

	/**
	 * Called after updatePoints, with the list that was just drawn.
	 */
	private interface LoadStatusesCallback{
		void done(List<? extends ServicePoint> weighStations);
	}
	
	@Override
	public void onParentHiddenChanged(boolean hidden) {
		// Hiding the parent affects the map just as hiding this fragment does: the drawing is
		// cleared and location updates stop.
		onHiddenChanged(hidden);
	}
}

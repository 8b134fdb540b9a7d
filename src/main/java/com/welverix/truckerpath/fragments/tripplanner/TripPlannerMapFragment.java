/*
 * Shows a planned truck route on a Google map. A route dialog collects origin and destination,
 * DirectionsFetcher returns the route's line points, and service points near that line are loaded
 * from the points database. Those points are filtered, sorted against the last known location and
 * drawn as markers. The servicePoints list belongs to the parent tabs fragment, which also holds
 * the noPointsOnTheRoute flag that decides whether the dialog may reopen by itself. setUpMap has
 * to run before the route and marker methods, because it binds that list and creates the marker
 * map and the polyline list.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.base.OnParentHiddenChangedListener;
import com.welverix.truckerpath.db.PointsFilterer;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.mapinfoview.TruckerPathInfoWindowAdapter;
import com.welverix.truckerpath.fragments.placeslist.PlacesComparator;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TripPlannerMapFragment extends BaseMapFragment implements TripPlannerDialogFragment.TripPlannerListener, DirectionsFetcher.DirectionsFetcherDelegate, OnParentHiddenChangedListener {
	private static final String TRIP_PLANNER_DIALOG_TAG = "TRIP_PLANNER_DIALOG_TAG";

	private AppLocationManager appLocationManager;

	private boolean isFirstTime = true;

	private View currentRouteIsNotSet;
	private ProgressBar progressBar;
	private ImageView deleteRouteButton;
	private TripPlannerDialogFragment tripPlannerDialogFragment;
	private boolean hidden;

	/**
	 * Keyed by service point and passed to the info window adapter as the same object; a click on
	 * an info window finds its point by scanning the values of this map.
	 */
	private HashMap<ServicePoint, Marker> servicePointToMarkerMap;

	/**
	 * Every point found along the current route before filtering; filterPointsAndDisplay derives
	 * servicePoints from it, so a settings change can refilter without a new database query.
	 */
	private List<? extends ServicePoint> allServicePoints;

	/**
	 * The parent's own list object, bound in setUpMap; it is cleared and refilled in place so the
	 * parent keeps seeing the current points.
	 */
	private List<ServicePoint> servicePoints;

	/**
	 * Line points of the drawn route; a non-empty list makes the delete button visible when the
	 * view is rebuilt.
	 */
	private List<LatLng> polylines;

	/**
	 * Set by the parent before it switches to or stays on the map tab, and reset by the next
	 * showTripPlanner call that opens the dialog, so each forced request opens the dialog once.
	 */
	public boolean forceShowDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TruckerPathApplication app = (TruckerPathApplication) getActivity().getApplication();
		appLocationManager = app.appLocationManager;
		allServicePoints = new ArrayList<ServicePoint>();
		// After a recreation the fragment manager brings the open route dialog back by itself.
		tripPlannerDialogFragment = (TripPlannerDialogFragment) getFragmentManager().findFragmentByTag(TRIP_PLANNER_DIALOG_TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_trip_planner_map, container, false);
		FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
		mapContainer.addView(superView);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.INVISIBLE);
		currentRouteIsNotSet = view.findViewById(R.id.current_route_not_set);
		currentRouteIsNotSet.setVisibility(View.GONE);

		deleteRouteButton = (ImageView) view.findViewById(R.id.delete_route_button);

        deleteRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).navigateToMainScreen();
				// Resets all route state. noPointsOnTheRoute goes back to false so showTripPlanner
				// can open the dialog on its own again.
				map.clear();
				servicePoints.clear();
				allServicePoints.clear();
				servicePointToMarkerMap.clear();
				polylines.clear();
				((TripPlannerTabsFragment) getParentFragment()).noPointsOnTheRoute = false;

				currentRouteIsNotSet.setVisibility(View.VISIBLE);
				deleteRouteButton.setVisibility(View.GONE);
			}
		});
		// polylines is first assigned in setUpMap, so on the first view creation it is null and
		// the button starts hidden; a rebuilt view shows the button again if a route was drawn.
		if (polylines != null && polylines.size() > 0) {
			deleteRouteButton.setVisibility(View.VISIBLE);
		} else {
			deleteRouteButton.setVisibility(View.GONE);
		}
		final Button newRouteButton = (Button) view.findViewById(R.id.new_route_button);
		newRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTripPlanner();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume may open the route dialog, subject to the conditions checked in
		// showTripPlanner.
		showTripPlanner();
		connectLocationManager();
	}

	@Override
	public void onPause() {
		super.onPause();
		disconnectLocationManager();
	}

	private void connectLocationManager() {
		if (!isDetached()) {
			appLocationManager.connect(getActivity());
			// Each call registers a new listener; only a null-free fix that is either the first
			// one or not automatic moves the camera.
			appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {
				@Override
				public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
					if (location == null) {
						return;
					}
					//we should show map at the first time or we should response for force location change
					if (isFirstTime || !isAuto) {
						LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

						List<LatLng> latLngs = new ArrayList<>();
						for (ServicePoint servicePoint : servicePoints) {
							latLngs.add(servicePoint.latLng);
						}
						// The user's position is inserted at index 0, ahead of the route points,
						// before the zoom is fitted.
						latLngs.add(0, latLng);
						GoogleMapUtils.fixZoomForFirstNearestPoints(map, latLngs, 10, new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
								// isFirstTime clears only when the camera move finishes, so a
								// cancelled move lets the next automatic fix try again.
								isFirstTime = false;
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			});
		}
	}

	private void disconnectLocationManager() {
		if (!isDetached()) {
			appLocationManager.disconnect();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;


		if (hidden) {
			// Before the map is set up there is nothing drawn to clear.
			if (map != null) clearMap();
			disconnectLocationManager();
		} else {
			connectLocationManager();
			showTripPlanner();

			FlurryAgent.logEvent("TripPlanner.MapView");
			// Redraws the route and markers 400 ms after the fragment is shown, and skips this if
			// the map is not set up yet.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (map != null) populateMap();
				}
			}, 400);

		}
	}

	@Override
	public void onParentHiddenChanged(boolean hidden) {
		// Visibility changes of the parent are handled exactly like this fragment's own.
		onHiddenChanged(hidden);
	}

	public void showTripPlanner() {
		// && binds tighter than ||. forceShowDialog alone opens the dialog. Otherwise
		// noPointsOnTheRoute must be false, the fragment not hidden, and no dialog open (a restored
		// dialog is added before it is visible).
		if (forceShowDialog || !((TripPlannerTabsFragment)getParentFragment()).noPointsOnTheRoute && !hidden && (tripPlannerDialogFragment == null || !tripPlannerDialogFragment.isAdded())) {
			forceShowDialog = false;
			tripPlannerDialogFragment = TripPlannerDialogFragment.newInstance(this);
			tripPlannerDialogFragment.show(getFragmentManager(), TRIP_PLANNER_DIALOG_TAG);
			// Hides the not-set notice while the dialog is up; onDismiss may show it again.
			currentRouteIsNotSet.setVisibility(View.GONE);
		}
	}

	void clearMap() {
		map.clear();
	}

	void populateMap() {
		GoogleMapUtils.addPolylineToMap(getActivity(), map, polylines);
		addMarkers();
	}

	void addMarkers() {
		// Posted to the UI thread because filterPointsAndDisplay calls this from a background
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				for (final ServicePoint servicePoint : servicePoints) {
					// Each marker is added in its own posted task, queued behind the task that is
					// running now.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Marker marker = map.addMarker(new MarkerOptions()
									.position(servicePoint.latLng)
									.title(servicePoint.title)
									.icon(BitmapDescriptorFactory.fromResource(servicePoint.getPinResource())));
							// Recording the marker lets info-window clicks and refiltering find it
							// later.
							servicePointToMarkerMap.put(servicePoint, marker);
						}
					});
				}
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void setUpMap(GoogleMap googleMap) {
		// Binds to the parent's list so that both fragments share one instance.
		servicePoints = ((TripPlannerTabsFragment)getParentFragment()).getServicePoints();
		servicePointToMarkerMap = new HashMap<>();
		polylines = new ArrayList<>();

		googleMap.setMyLocationEnabled(true);

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				ServicePoint point = null;
				// Scans every entry and keeps the last match; a marker with no entry leaves point
				// null, and DetailsActivity is still started.
				for (Map.Entry<ServicePoint, Marker> entry : servicePointToMarkerMap.entrySet()) {
					if (marker.equals(entry.getValue())) {
						point = entry.getKey();
					}
				}
				TruckerPathApplication app = (TruckerPathApplication) getActivity().getApplication();
				// The point reaches DetailsActivity through a field on the application object, not
				// through intent extras.
				app.servicePointForDetails = point;
				Intent intent = new Intent(getActivity(), DetailsActivity.class);
				startActivity(intent);
			}
		});

		googleMap.setPadding(55, 65, 55, 65);

		// Setting a custom info window adapter for the google map
		googleMap.setInfoWindowAdapter(new TruckerPathInfoWindowAdapter(getActivity(), servicePointToMarkerMap));

		//setup camera
		Location location = appLocationManager.getLastLocation();
		// The camera starts at the last known location at zoom 10.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10));
	}

	@Override
	public void onRoute(String origin, String destination) {
		// Only with a network is the old route cleared and a fetch started; the dialog is
		// dismissed in both branches.
		if (AppConnectionManager.isNetworkAvailable(getActivity())) {
			map.clear();
			servicePoints.clear();
			ViewUtils.closeKeyboard(getActivity());

			progressBar.setVisibility(View.VISIBLE);

			// The fetch starts only if this second check also passes; its result comes back
			// through onDirectionsLoaded.
			if (AppConnectionManager.checkNetwork(getActivity())) {
				DirectionsFetcher directionsFetcher = new DirectionsFetcher(origin, destination, this);
				directionsFetcher.execute();
			}
		}else {
			ViewUtils.closeKeyboard(getActivity());
			progressBar.setVisibility(View.GONE);
			AppConnectionManager.showNoNetworkDialog(getActivity());
		}
		tripPlannerDialogFragment.dismiss();
	}

	@Override
	public void onCancel() {
		tripPlannerDialogFragment.dismiss();
		onDismiss();
	}

	@Override
	public void onDismiss() {
		// The notice appears only when no fetch is running (progress bar not visible), no points
		// are listed, and the route is not flagged as having no points.
		if (progressBar.getVisibility() != View.VISIBLE && servicePoints.size() == 0
                && !((TripPlannerTabsFragment)getParentFragment()).noPointsOnTheRoute) {
			currentRouteIsNotSet.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDirectionsLoaded(List<LatLng> polylines) {
		// A null list means no route was found, so the notice asking for a route is shown again.
		if (polylines == null) {
			Toast.makeText(
					getActivity(),
					getString(R.string.trip_planner_dialog_impossible_route),
					Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
			currentRouteIsNotSet.setVisibility(View.VISIBLE);
		} else {
			this.polylines = polylines;
			((TripPlannerTabsFragment) getParentFragment()).noPointsOnTheRoute = polylines.size() != 0 && servicePoints.size() == 0;

			// Three threads are chained with join: draw the line, then fit the camera to it, then
			// load the pins, each posting its step to the UI thread.
			final Thread polylinesThread = new Thread(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GoogleMapUtils.addPolylineToMap(getActivity(), map, TripPlannerMapFragment.this.polylines);
						}
					});
				}
			});
			final Thread fixZoomThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// join waits only until the previous thread has posted its task; UI tasks
						// run in the order they were posted, so the line is drawn before the zoom.
						polylinesThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GoogleMapUtils.fixZoomForLatLngs(map, TripPlannerMapFragment.this.polylines, null);
						}
					});
				}
			});
			final Thread showPinsThread =  new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						fixZoomThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPinsForDirection(TripPlannerMapFragment.this.polylines);
						}
					});
				}
			});

			polylinesThread.start();
			fixZoomThread.start();
			showPinsThread.start();
		}
	}

	public void showPinsForDirection(final List<LatLng> directionStepsList) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The search radius around the route comes from the circle_radius_for_road_points
				// resource.
				int circleRadius = getResources().getInteger(R.integer.circle_radius_for_road_points);

				allServicePoints.clear();
				// Replaces the field with the query result, so the clear above only empties the
				// previous list object.
				allServicePoints = pointsDbHelper.getServicePointsForRoad(directionStepsList, circleRadius, true);
				filterPointsAndDisplay();

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deleteRouteButton.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		thread.start();
	}

	@Override
	protected void onPlacesSettingsChanged() {
		super.onPlacesSettingsChanged();
		// Refilters the cached allServicePoints under the new settings without querying the
		// database again.
		filterPointsAndDisplay();
	}

	private void filterPointsAndDisplay() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The marker map is locked while the old markers are removed from the map.
				synchronized (servicePointToMarkerMap) {
					Iterator<Marker> markerIterator = servicePointToMarkerMap.values().iterator();
					while (markerIterator.hasNext()) {
						Marker nextMarker = markerIterator.next();
						nextMarker.remove();
					}
					// Cleared here, after the removal, which may run later than this method.
					servicePointToMarkerMap.clear();
				}
			}
		});
		// Refilled in place so the parent's shared list stays the same object.
		servicePoints.clear();
		servicePoints.addAll(PointsFilterer.filterPoints(allServicePoints, getActivity()));

        for (ServicePoint point : servicePoints) {
            Log.e("", "latLng = new LatLng(" + point.latLng.latitude + "," + point.latLng.longitude + ");");
        }

		// Sorted by PlacesComparator against the last known location, so the markers are then
		// added in that order.
		Collections.sort(servicePoints, new PlacesComparator(appLocationManager.getLastLocation()));
		addMarkers();
	}

	public boolean isTripPlannerDialogVisible() {
		// Returns true whenever a dialog was ever created or restored, even after it has been
		// dismissed.
		return tripPlannerDialogFragment != null;
	}

	public void hideTripPlannerDialog() {
        Log.e("TruckerPath", "hideTripPlannerDialog");
		tripPlannerDialogFragment.dismiss();
	}
}

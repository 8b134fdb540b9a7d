/*
 * Shows service points from the local database that lie within a fixed radius of a center, as map
 * markers inside a drawn circle. The center comes from location updates or, after the user moves
 * the map, from the camera target. Each reload queries the database around that center, filters
 * the results, adds or removes markers to match, and sorts the displayed list. That displayed list
 * is the same object the parent tabs fragment holds, so the sibling tab sees the same points.
 * Hiding the section disconnects location and clears the map, and showing it again rebuilds the
 * markers from the saved ones.
 */
package com.welverix.truckerpath.fragments.radiusviewer;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.base.OnParentHiddenChangedListener;
import com.welverix.truckerpath.db.PointsFilterer;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.mapinfoview.TruckerPathInfoWindowAdapter;
import com.welverix.truckerpath.fragments.placeslist.PlacesComparator;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadiusViewerMapFragment extends BaseMapFragment implements GoogleMap.OnCameraChangeListener, OnParentHiddenChangedListener {

    /**
     * Unfiltered result of the last radius query; it is replaced, not merged, on every
     * updatePoints call.
     */
    private List<? extends ServicePoint> allServicePoints;
    /**
     * Points currently shown on the map; each one has a marker in servicePointToMarkerMap, which
     * populateMap depends on.
     */
    private List<ServicePoint> servicePoints;
    private HashMap<ServicePoint, Marker> servicePointToMarkerMap;

    /**
     * The single radius circle; updateCircle removes it before drawing the next one, so at most
     * one is ever on the map.
     */
    private Circle circle;

    private AppLocationManager appLocationManager;
    /**
     * False after a marker tap, so the camera move that follows the tap does not reload points;
     * the next touch-down sets it back to true.
     */
    private boolean canUpdateForCameraChange = true;

    /**
     * Stays true until the first zoom to the user and nearby points finishes, so automatic
     * location fixes keep re-centering until then.
     */
    private boolean isFirstTime = true;

    @Override
    protected void setUpMap(GoogleMap map) {
        map.setMyLocationEnabled(true);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker m) {
                // Returning false keeps the map's default marker behaviour (info window, camera
                // move); only the reload is suppressed.
                canUpdateForCameraChange = false;
                return false;
            }
        });
        map.setPadding(55, 65, 55, 65);
        // Takes the parent's list itself rather than a copy, so every change below is also what
        // the list tab shows.
        servicePoints = ((RadiusViewerTabsFragment) getParentFragment()).getServicePoints();
        servicePointToMarkerMap = new HashMap<ServicePoint, Marker>();

        map.setOnCameraChangeListener(this);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                ServicePoint servicePoint = null;
                // Linear reverse lookup from marker to point; if no entry matches, null is what
                // gets stored for the details screen.
                for (Map.Entry<ServicePoint, Marker> entry : servicePointToMarkerMap.entrySet()) {
                    if (marker.equals(entry.getValue())) {
                        servicePoint = entry.getKey();
                    }
                }
                ((TruckerPathApplication) getActivity().getApplication()).servicePointForDetails = servicePoint;
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                startActivity(intent);
            }
        });

        map.setInfoWindowAdapter(new TruckerPathInfoWindowAdapter(getActivity(), servicePointToMarkerMap));
        // Starts at the last known location at zoom 10 before any location update has arrived.
        Location location = appLocationManager.getLastLocation();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(
                        location.getLatitude(),
                        location.getLongitude())
                , 10));
    }

    @Override
    public void onCameraChange(CameraPosition pos) {
        Log.e("TruckerPath", "onCameraChange");
        // Reloads around the visible center, so panning or zooming refreshes the points unless a
        // marker tap has just blocked it.
        if (canUpdateForCameraChange) {
            updatePoints(getMapCenterLatLng());
        }
    }

    @Override
    protected void onPlacesSettingsChanged() {
        super.onPlacesSettingsChanged();
        // Filter points again according to new settings
        filterPointsAndDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TruckerPathApplication app = (TruckerPathApplication) getActivity().getApplication();
        appLocationManager = app.appLocationManager;

        allServicePoints = new ArrayList<ServicePoint>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While its section is hidden the map stays disconnected; showing the section connects
        // it again. Points loaded while hidden would be pinned twice when it shows.
        if (!getParentFragment().isHidden()) {
            connectLocationManager();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        disconnectLocationManager();
    }

    private void connectLocationManager() {
        // Guards against reaching the activity after the fragment has been detached.
        if (!this.isDetached()) {
            appLocationManager.connect(getActivity());
            appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener() {

                @Override
                public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle) {
                    // If it's the first time, we should center the user.
                    // Otherwise, all locations matter.
                    if (location != null && (isFirstTime || !isAuto)) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        updatePoints(latLng);
                        List<LatLng> latLngs = new ArrayList<LatLng>();
                        for (ServicePoint servicePoint : servicePoints) {
                            latLngs.add(servicePoint.latLng);
                        }
                        // The user's position is put first and the sorted points follow, so the
                        // zoom starts from the user and takes in the nearest points.
                        latLngs.add(0, latLng);
                        GoogleMapUtils.fixZoomForFirstNearestPoints(map, latLngs, 10,
                                new GoogleMap.CancelableCallback() {

                                    @Override
                                    public void onFinish() {
                                        // Set only when the zoom completes; if it is cancelled,
                                        // the next automatic fix centers the user again.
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
        if (!this.isDetached()) {
            appLocationManager.disconnect();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_radius_viewer_map, container, false);
        FrameLayout frameLayout = (FrameLayout) result.findViewById(R.id.map_container);
        // Wraps the map view so that touches can be seen before the map handles them.
        TouchableLayout touchableLayout = new TouchableLayout(getActivity());
        touchableLayout.setDelegate(new TouchableLayout.TouchableLayoutDelegate() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                // Only the start of a gesture re-enables reloads, so a drag that moves the camera
                // after a marker tap reloads again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    canUpdateForCameraChange = true;
                }
            }
        });
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchableLayout.addView(mapView);
        frameLayout.addView(touchableLayout);
        return result;
    }

    @Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Disconnecting first means no location update can add markers to a map that is about to
		// be cleared.
		if (hidden) {
			disconnectLocationManager();
			// map.clear() removes markers and the circle. servicePointToMarkerMap keeps the
			// removed markers, so populateMap can rebuild from their positions and titles. Before
			// the map is set up there is nothing drawn to clear or rebuild.
			if (map != null) clearMap();
		} else {
			connectLocationManager();
			if (map != null) populateMap();
			// Logs an analytics event each time the map section becomes visible.
			FlurryAgent.logEvent("Places.MapView");
		}
	}

    @Override
	public void onParentHiddenChanged(boolean hidden) {
		onHiddenChanged(hidden);
	}

    void clearMap() {
        map.clear();
    }

    /**
     * Redraws the circle and the markers after clearMap; it needs an existing marker entry for
     * every point in servicePoints.
     */
    void populateMap() {
        // The circle is centered on the current camera target, not on the last query center.
        LatLng centerLatLng = map.getCameraPosition().target;
        Resources res = getResources();
        int radiusInMeters = res.getInteger(R.integer.circle_radius_in_meters);
        updateCircle(centerLatLng, radiusInMeters, res.getColor(R.color.trucker_path_blue),
                res.getInteger(R.integer.circle_width));
        for (ServicePoint servicePoint : servicePoints) {
            // Each new marker takes the old marker's position and title and replaces its map
            // entry, so the next rebuild reads the new one.
            Marker oldMarker = servicePointToMarkerMap.get(servicePoint);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(oldMarker.getPosition())
                    .title(oldMarker.getTitle())
                    .icon(BitmapDescriptorFactory
                            .fromResource(servicePoint.getPinResource())));
            servicePointToMarkerMap.put(servicePoint, marker);
        }
    }

    /**
     * Re-queries around the given center, redraws the circle there, updates the markers and
     * re-sorts the shown list.
     */
    void updatePoints(LatLng centerLatLng) {
        Resources res = getResources();
        int radiusInMeters = res.getInteger(R.integer.circle_radius_in_meters);
        updateCircle(centerLatLng, radiusInMeters, res.getColor(R.color.trucker_path_blue),
                res.getInteger(R.integer.circle_width));
        // Clears the old list before dropping the reference, so any other holder of that list also
        // sees it emptied.
        allServicePoints.clear();
        allServicePoints = pointsDbHelper.getServicePoints(centerLatLng, radiusInMeters);
        filterPointsAndDisplay();
        // Sorting after filtering orders the shared list by the last known location, not by the
        // query center.
        Collections.sort(servicePoints, new PlacesComparator(appLocationManager.getLastLocation()));
    }

    /**
     * Removing the previous circle first keeps a single circle on the map even when the center
     * changes.
     */
    private void updateCircle(LatLng center, int radiusInMeters, int color, float strokeWidth) {
        if (circle != null) {
            circle.remove();
        }
        CircleOptions opts = new CircleOptions()
                .center(center)
                .radius(radiusInMeters)
                .strokeColor(color)
                .strokeWidth(strokeWidth);
        circle = map.addCircle(opts);
    }

    /**
     * Updates markers by set difference, so points that remain keep their markers: with {A, B}
     * shown and {B, C} filtered, A is removed, C is added and B is untouched.
     */
    private void filterPointsAndDisplay() {

        List<ServicePoint> filteredPoints = PointsFilterer.filterPoints(allServicePoints, getActivity());
        // Add points that are not already added
        List<ServicePoint> pointsToAdd = new ArrayList<ServicePoint>(filteredPoints);
        // removeAll compares by ServicePoint.equals, so points loaded again from the database
        // count as already shown when they are equal.
        pointsToAdd.removeAll(servicePoints);
        // Remove points that aren't filtered anymore
        List<ServicePoint> pointsToRemove = new ArrayList<ServicePoint>(servicePoints);
        pointsToRemove.removeAll(filteredPoints);

        for (ServicePoint servicePoint : pointsToRemove) {
            Marker marker = servicePointToMarkerMap.get(servicePoint);
            // A shown point may have no marker entry, so the null check avoids removing nothing.
            if (marker != null) {
                marker.remove();
            }
            servicePointToMarkerMap.remove(servicePoint);
            servicePoints.remove(servicePoint);
        }

        for (ServicePoint servicePoint : pointsToAdd) {
            servicePoints.add(servicePoint);
            Marker m = map.addMarker(new MarkerOptions()
                    .position(servicePoint.latLng)
                    .title(servicePoint.title)
                    .icon(BitmapDescriptorFactory.fromResource(servicePoint.getPinResource())));
            servicePointToMarkerMap.put(servicePoint, m);
        }
    }
}

/*
 * Abstract map fragment that wraps SupportMapFragment's own view in a layout with a map style
 * button and a places settings panel holding twelve category toggles. Each toggle flips a boolean
 * in the default SharedPreferences, dims its view to alpha 0.3 when off or shows it at 1.0 when
 * on, and then calls the onPlacesSettingsChanged hook. The GoogleMap is obtained lazily in a
 * runnable posted from onResume, which hands it to the subclass through setUpMap and then applies
 * the stored style and toggle alphas. The map style is kept as the text of R.string.standard or
 * R.string.hybrid, and static helpers read and flip it.
 */
package com.welverix.truckerpath.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.db.PointsDbHelper;

public abstract class BaseMapFragment extends SupportMapFragment {

	/**
	 * Holds the text of R.string.standard or R.string.hybrid; an unset key is treated as standard.
	 */
	public static final String MAP_TYPE_PREFERENCE_KEY = "com.welverix.truckerpath.map_type";

	/**
	 * Null until the runnable posted in onResume runs, so code that uses it, such as
	 * getMapCenterLatLng, must run after that setup.
	 */
	protected GoogleMap map;
	protected ImageButton mapStyleButton;
	protected ImageButton placesSettingsCloseButton;
	protected ImageButton placesSettingsOpenButton;

	protected View truckStopsView;
	protected View taAndPetroView;
	protected View pilotAndFlyingJView;
	protected View lovesView;
	protected View weighStationView;
	protected View restAreasView;
	protected View walmartsView;
	protected View scalesView;
	protected View parkingView;
	protected View fuelStationView;
    protected View hotelsView;
    protected View truckWashesView;
	/**
	 * Fetched on the first onResume, so it is null before then.
	 */
	protected PointsDbHelper pointsDbHelper;

	@Override
	public void onResume() {
		super.onResume();
		if (pointsDbHelper == null) {
			pointsDbHelper = PointsDbHelper.getInstance(getActivity());
		}
		// getView can be null if the fragment has no view at this point; setup is then skipped
		// until a later resume.
		View v = getView();
		if (v != null) {
			// Setup runs from the view's message queue after onResume returns, and the map check
			// makes it happen only once per fragment instance.
			v.post(new Runnable() {
				public void run() {
					if (map == null) {
						map = getMap();
						// The default my-location and zoom controls are hidden.
						map.getUiSettings().setMyLocationButtonEnabled(false);
						map.getUiSettings().setZoomControlsEnabled(false);
						setUpMap(map);
						// Uses mapStyleButton, which onCreateView assigns, so the view must exist
						// before this runnable runs, which the getView check ensures.
						BaseMapFragment.applyMapStyle(getActivity(), map, mapStyleButton);
						updatePlacesSettings();
					}
				}
			});
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Before the posted setup in onResume has run there is no map yet; the setup applies the
		// style and the toggles itself.
		if (map != null) {
			BaseMapFragment.applyMapStyle(getActivity(), map, mapStyleButton);
			updatePlacesSettings();
		}
	}

	/**
	 * Called once with the newly obtained map, before the style and toggle alphas are applied.
	 */
	protected abstract void setUpMap(GoogleMap map);

	protected LatLng getMapCenterLatLng() {
		// The camera target, which is the point at the centre of the map view.
		return map.getCameraPosition().target;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The wrapper layout supplies the map container, the style button and the places panel.
		View res = inflater.inflate(R.layout.fragment_base_map, container, false);
		FrameLayout frameLayout = (FrameLayout) res.findViewById(R.id.map_container);
		mapStyleButton = (ImageButton) res.findViewById(R.id.toggle_map_style_button);
		mapStyleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseMapFragment.toggleMapStyle(getActivity());
                // apply updates the in-memory preferences at once, so applyMapStyle reads the
                // value toggleMapStyle just wrote.
                BaseMapFragment.applyMapStyle(getActivity(), map, mapStyleButton);
			}
		});
		// Toggle listeners are attached here, but their alphas are only set from preferences
		// later, by updatePlacesSettings.
		initPlacesSettings(res);

		// The superclass builds the actual map view, which goes inside the container frame; the
		// wrapper is what this method returns.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		frameLayout.addView(mapView);
		return res;
	}

	private void initPlacesSettings(View parent) {
		final View settingsView = parent.findViewById(R.id.places_settings);
		// The open and close buttons swap visibility with the panel, so only one of the open
		// button and the panel shows at a time.
		placesSettingsOpenButton = (ImageButton) parent.findViewById(R.id.places_settings_open_button);
		placesSettingsOpenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				placesSettingsOpenButton.setVisibility(View.GONE);
				settingsView.setVisibility(View.VISIBLE);
			}
		});
		placesSettingsCloseButton = (ImageButton) parent.findViewById(R.id.places_settings_close_button);
		placesSettingsCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				placesSettingsOpenButton.setVisibility(View.VISIBLE);
				settingsView.setVisibility(View.GONE);
			}
		});

		final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// One editor is shared by all twelve listeners; each click calls apply, so edits never
		// wait on another toggle.
		final SharedPreferences.Editor editor = sharedpreferences.edit();

		truckStopsView = parent.findViewById(R.id.truck_stops);
		truckStopsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads, negates and writes back the stored flag, falling back to the bool
				// resource when the key is absent. For example, with no stored value and a default
				// of true, the click stores false and dims the view to 0.3.
				boolean value = !sharedpreferences.getBoolean("map_truckstops", getResources().getBoolean(R.bool.default_preference_map_truckstops));
				editor.putBoolean("map_truckstops", value);
				editor.apply();
				truckStopsView.setAlpha(value ? 1.0f : 0.3f);
				// Called only after the new value is stored, so an override reading preferences
				// sees the change.
				onPlacesSettingsChanged();
			}
		});

		taAndPetroView = parent.findViewById(R.id.ta_and_petro);
		taAndPetroView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_tapetro", getResources().getBoolean(R.bool.default_preference_map_tapetro));
				editor.putBoolean("map_tapetro", value);
				editor.apply();
				taAndPetroView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		pilotAndFlyingJView = parent.findViewById(R.id.pilot_and_flying_j);
		pilotAndFlyingJView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each key string here must stay identical to the one updatePlacesSettings reads
				// for the same view, or the alpha shown after a reload will disagree with the
				// click.
				boolean value = !sharedpreferences.getBoolean("map_pilotfly", getResources().getBoolean(R.bool.default_preference_map_pilotfly));
				editor.putBoolean("map_pilotfly", value);
				editor.apply();
				pilotAndFlyingJView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		lovesView = parent.findViewById(R.id.truck_stops_loves);
		lovesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_loves", getResources().getBoolean(R.bool.default_preference_map_loves));
				editor.putBoolean("map_loves", value);
				editor.apply();
				lovesView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		weighStationView = parent.findViewById(R.id.weigh_station);
		weighStationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same toggle pattern; the weigh station flag lives under its own key, separate
				// from the scales key below.
				boolean value = !sharedpreferences.getBoolean("map_weighstations", getResources().getBoolean(R.bool.default_preference_map_weighstations));
				editor.putBoolean("map_weighstations", value);
				editor.apply();
				weighStationView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		restAreasView = parent.findViewById(R.id.rest_area);
		restAreasView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_restareas", getResources().getBoolean(R.bool.default_preference_map_restareas));
				editor.putBoolean("map_restareas", value);
				editor.apply();
				restAreasView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		walmartsView = parent.findViewById(R.id.walmarts);
		walmartsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_walmarts", getResources().getBoolean(R.bool.default_preference_map_walmarts));
				editor.putBoolean("map_walmarts", value);
				editor.apply();
				walmartsView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		scalesView = parent.findViewById(R.id.scales);
		scalesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scales view stores under "map_catscales", not a key matching its field name.
				boolean value = !sharedpreferences.getBoolean("map_catscales", getResources().getBoolean(R.bool.default_preference_map_catscales));
				editor.putBoolean("map_catscales", value);
				editor.apply();
				scalesView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		parkingView = parent.findViewById(R.id.parking);
		parkingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_parking", getResources().getBoolean(R.bool.default_preference_map_parking));
				editor.putBoolean("map_parking", value);
				editor.apply();
				parkingView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

		fuelStationView = parent.findViewById(R.id.fuel_station);
		fuelStationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean value = !sharedpreferences.getBoolean("map_fuelstation", getResources().getBoolean(R.bool.default_preference_map_fuelstation));
				editor.putBoolean("map_fuelstation", value);
				editor.apply();
				fuelStationView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

        hotelsView = parent.findViewById(R.id.hotel);
        hotelsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The hotels toggle uses the "map_hotels" key and its own default resource.
				boolean value = !sharedpreferences.getBoolean("map_hotels", getResources().getBoolean(R.bool.default_preference_map_hotels));
				editor.putBoolean("map_hotels", value);
				editor.apply();
                hotelsView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});

        truckWashesView = parent.findViewById(R.id.truck_washes);
        truckWashesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The truck washes view stores under "map_washes".
				boolean value = !sharedpreferences.getBoolean("map_washes", getResources().getBoolean(R.bool.default_preference_map_washes));
				editor.putBoolean("map_washes", value);
				editor.apply();
                truckWashesView.setAlpha(value ? 1.0f : 0.3f);
				onPlacesSettingsChanged();
			}
		});
    }

	/**
	 * Brings every toggle's alpha back in line with the stored flags, using the same keys and
	 * defaults as the click handlers. It runs after map setup and on each visibility change so
	 * that changes made elsewhere show, and it does not call onPlacesSettingsChanged.
	 */
	private void updatePlacesSettings() {
		final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		truckStopsView.setAlpha(sharedpreferences.getBoolean("map_truckstops", getResources().getBoolean(R.bool.default_preference_map_truckstops)) ? 1.0f : 0.3f);

		taAndPetroView.setAlpha(sharedpreferences.getBoolean("map_tapetro", getResources().getBoolean(R.bool.default_preference_map_tapetro)) ? 1.0f : 0.3f);

		pilotAndFlyingJView.setAlpha(sharedpreferences.getBoolean("map_pilotfly", getResources().getBoolean(R.bool.default_preference_map_pilotfly)) ? 1.0f : 0.3f);

		lovesView.setAlpha(sharedpreferences.getBoolean("map_loves", getResources().getBoolean(R.bool.default_preference_map_loves)) ? 1.0f : 0.3f);

		weighStationView.setAlpha(sharedpreferences.getBoolean("map_weighstations", getResources().getBoolean(R.bool.default_preference_map_weighstations)) ? 1.0f : 0.3f);

		restAreasView.setAlpha(sharedpreferences.getBoolean("map_restareas", getResources().getBoolean(R.bool.default_preference_map_restareas)) ? 1.0f : 0.3f);

		walmartsView.setAlpha(sharedpreferences.getBoolean("map_walmarts", getResources().getBoolean(R.bool.default_preference_map_walmarts)) ? 1.0f : 0.3f);

		scalesView.setAlpha(sharedpreferences.getBoolean("map_catscales", getResources().getBoolean(R.bool.default_preference_map_catscales)) ? 1.0f : 0.3f);

		parkingView.setAlpha(sharedpreferences.getBoolean("map_parking", getResources().getBoolean(R.bool.default_preference_map_parking)) ? 1.0f : 0.3f);

		fuelStationView.setAlpha(sharedpreferences.getBoolean("map_fuelstation", getResources().getBoolean(R.bool.default_preference_map_fuelstation)) ? 1.0f : 0.3f);

        hotelsView.setAlpha(sharedpreferences.getBoolean("map_hotels", getResources().getBoolean(R.bool.default_preference_map_hotels)) ? 1.0f : 0.3f);

        truckWashesView.setAlpha(sharedpreferences.getBoolean("map_washes", getResources().getBoolean(R.bool.default_preference_map_washes)) ? 1.0f : 0.3f);
    }

	/**
	 * Empty by default; subclasses override it to react after a category flag has been stored.
	 */
	protected void onPlacesSettingsChanged() {
	}

	/**
	 * Static, so callers outside this fragment can apply the stored style to any map and button. A
	 * stored value matching neither string leaves both the map type and the icon unchanged.
	 */
	public static void applyMapStyle(Context context, GoogleMap map, ImageButton button) {
		final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sharedpreferences.getString(BaseMapFragment.MAP_TYPE_PREFERENCE_KEY, context.getString(R.string.standard));

		// Standard maps to MAP_TYPE_NORMAL and hybrid maps to MAP_TYPE_HYBRID, and each style sets
		// its own button icon.
		if (value.equals(context.getString(R.string.standard))) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_web_site_blue));
		} else if (value.equals(context.getString(R.string.hybrid))) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			button.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_simple_map));
		}
	}

	/**
	 * Flips the stored value between the standard and hybrid strings. For example, a stored hybrid
	 * becomes standard and an unset key becomes hybrid. Any other stored text is left as it is,
	 * with apply then committing no change.
	 */
	public static void toggleMapStyle(Context context) {
		final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sharedpreferences.getString(BaseMapFragment.MAP_TYPE_PREFERENCE_KEY, context.getString(R.string.standard));
		SharedPreferences.Editor editor = sharedpreferences.edit();
		if (value.equals(context.getString(R.string.standard))) {
			editor.putString(BaseMapFragment.MAP_TYPE_PREFERENCE_KEY, context.getString(R.string.hybrid));
		} else if (value.equals(context.getString(R.string.hybrid))) {
			editor.putString(BaseMapFragment.MAP_TYPE_PREFERENCE_KEY, context.getString(R.string.standard));
		}
		editor.apply();
	}
}

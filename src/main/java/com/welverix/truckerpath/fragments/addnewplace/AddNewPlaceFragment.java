/*
 * Runs a form screen for submitting a new place, where the centre of an embedded map gives the
 * position that is sent. Each camera move updates the latitude and longitude labels and starts a
 * reverse geocode that fills state, city, zip, address and title. Picking a search suggestion
 * geocodes the name and moves the camera, and that move triggers a reverse lookup of its own. The
 * application's shared AppLocationManager is connected while the screen is visible and
 * disconnected when it is paused or hidden. onCreateView creates the child map fragment with this
 * fragment as its camera and setup listener, and that child's onResume then styles the map,
 * registers the camera listener and moves to the last known location.
 */
package com.welverix.truckerpath.fragments.addnewplace;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.fragments.tripplanner.PlacesAutoCompleteTextView;
import com.welverix.truckerpath.parseservice.AddedPlace;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements the camera-change and map-setup callbacks itself, so the child map fragment reports
 * directly back to this form.
 */
public class AddNewPlaceFragment extends Fragment implements GoogleMap.OnCameraChangeListener, OnMapSetupListener
{
    /**
     * Tag under which the map fragment is placed in the child fragment manager.
     */
    private static final String ADD_PLACE_MAP_TAG = "ADD_PLACE_MAP_TAG";
    /**
     * Shared instance taken from the application in onCreate, not created here.
     */
    private AppLocationManager appLocationManager;

    private Spinner placeTypesSpinner;
    private EditText placeTitleEditText;

    /**
     * Child map fragment whose camera target is the coordinate passed to AddedPlace.addPlace.
     */
    private ScrollableMapFragment mapFragment;

    private PlacesAutoCompleteTextView searchView;
    private ImageView cancelFilteringButton;

    private ScrollView scrollView;

    private TextView latitudeTextView;
    private TextView longitudeTextView;

    private ImageButton locationButton;
    private ImageButton toggleMapStyleButton;

    /**
     * Pin image that changeType sets from the selected place type.
     */
    private ImageView pinImageView;

    private Spinner statesSpinner;
    private EditText cityEditText;
    private EditText zipEditText;
    private EditText addressEditText;
    private EditText highwayEditText;
    private EditText exitEditText;
    private EditText notesEditText;
    private Button sendButton;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assumes the hosting activity's application object is a TruckerPathApplication.
        TruckerPathApplication application = (TruckerPathApplication) getActivity().getApplication();
        appLocationManager = application.appLocationManager;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the disconnect in onPause, so updates arrive only while the fragment is in
        // the foreground.
        connectLocationManager();

        FlurryAgent.logEvent("AddNewPlace");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        disconnectLocationManager();
    }

    /**
     * Connects to the manager and registers a listener that recentres the map on each non-null
     * location it reports. Nothing happens once the fragment is detached.
     */
    private void connectLocationManager()
    {
        if(!isDetached())
        {
            appLocationManager.connect(getActivity());
            appLocationManager.addListener(new AppLocationManager.AppLocationManagerListener()
            {
                @Override
                public void onAppLocationChanged(Location location, boolean isAuto, boolean isSingle)
                {
                    // A null location is skipped because animateToLatLng(Location) reads its
                    // coordinates.
                    if(location != null)
                    {
                        animateToLatLng(location);
                    }
                }
            });
        }
    }

    private void disconnectLocationManager()
    {
        if(!isDetached())
        {
            appLocationManager.disconnect();
        }
    }

    /**
     * A fragment hidden or shown by a transaction does not pass through onPause and onResume, so
     * the location connection is mirrored here. On show, the current map style is reapplied to the
     * map and its toggle button, and the screen view is logged again.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if(hidden)
        {
            disconnectLocationManager();
        }
        else
        {
            connectLocationManager();
            BaseMapFragment.applyMapStyle(getActivity(), mapFragment.getMap(), toggleMapStyleButton);

            FlurryAgent.logEvent("AddNewPlace");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_add_new_place, container, false);

        // scroll view

        scrollView = (ScrollView) rootView.findViewById(R.id.add_place_scroll_view);

        // type spinner
        //==============

        placeTypesSpinner = (Spinner) rootView.findViewById(R.id.place_type_spinner);

        // place type adapter

        final ArrayAdapter<CharSequence> placeTypesAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.place_types_array,
                R.layout.spinner_selected_item);
        // Open dropdown rows use a different layout from the collapsed selection.
        placeTypesAdapter.setDropDownViewResource(R.layout.spinner_list_item);

        placeTypesSpinner.setAdapter(placeTypesAdapter);

        // Each selection swaps the pin and rebuilds the title as "<type>, <address field>". For
        // example, type T and address A give "T, A", which replaces any title typed by hand.
        placeTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                String type = (String) adapterView.getAdapter().getItem(i);
                changeType(type);

                placeTitleEditText.setText(type + ", " + addressEditText.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // title

        placeTitleEditText = (EditText) rootView.findViewById(R.id.place_title_value_edit_text);

        // map
        //=====

        mapFragment = ScrollableMapFragment.newInstance(this, this);
        // A touch on the map stops the scroll view from intercepting the gesture, so a drag pans
        // the map instead of scrolling the form.
        mapFragment.setListener(new OnTouchListener()
        {
            @Override
            public void onTouch()
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // Replaced, not added: after a recreation the child manager brings back the old map
        // fragment, which has no listeners.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map_fragment_container, mapFragment, ADD_PLACE_MAP_TAG);
        transaction.commit();

        // search view
        //=============

        ImageView searchButton = (ImageView) rootView.findViewById(R.id.search_icon);
        // The search icon runs filter on whatever text is in the search field.
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                searchView.filter();
            }
        });

        // auto complete text view

        searchView = (PlacesAutoCompleteTextView) rootView.findViewById(R.id.search_view);

        // The clear button is shown only while the search field holds text.
        searchView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                cancelFilteringButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // A chosen suggestion's text is geocoded forward, and the result moves the camera. Without
        // a network connection no lookup runs, but the keyboard still closes and focus is still
        // dropped.
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                Log.e("TruckerPath", "text = " + adapterView.getAdapter().getItem(position));

                if(AppConnectionManager.checkNetwork(getActivity()))
                {
                    GetAddressTask task = new GetAddressTask(getActivity(), (String)adapterView.getAdapter().getItem(position));
                    task.execute();
                }

                ViewUtils.closeKeyboard(getActivity());
                searchView.clearFocus();
            }
        });

        cancelFilteringButton = (ImageView) rootView.findViewById(R.id.cancel_filtering_button);
        cancelFilteringButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clearSearch();
            }
        });

        // Starts hidden because the search field starts empty.
        cancelFilteringButton.setVisibility(View.GONE);

        // latitude/longitude view
        //=========================

        // pin

        pinImageView = (ImageView) rootView.findViewById(R.id.place_pin);

        latitudeTextView = (TextView) rootView.findViewById(R.id.latitude_text_view);
        longitudeTextView = (TextView) rootView.findViewById(R.id.longitude_text_view);

        // location button

        locationButton = (ImageButton) rootView.findViewById(R.id.location_button);
        // requestSingleUpdate asks for a fresh fix, but the map moves at once to the last known
        // location. A newer fix arrives later through the listener added in
        // connectLocationManager.
        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                appLocationManager.requestSingleUpdate();
                Location location = appLocationManager.getLastLocation();

                animateToLatLng(location);
            }
        });

        // toggle map style button

        toggleMapStyleButton = (ImageButton) rootView.findViewById(R.id.toggle_map_style_button);
        // Flips the stored style first, then applies the result to both the map and the button's
        // icon.
        toggleMapStyleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BaseMapFragment.toggleMapStyle(getActivity());
                BaseMapFragment.applyMapStyle(getActivity(), mapFragment.getMap(), toggleMapStyleButton);
            }
        });

        // state and city
        //================

        statesSpinner = (Spinner) rootView.findViewById(R.id.state_spinner);

        // state adapter

        final ArrayAdapter<CharSequence> statesAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.states_array, R.layout.spinner_selected_item);
        statesAdapter.setDropDownViewResource(R.layout.spinner_list_item);

        statesSpinner.setAdapter(statesAdapter);

        // city, zip code

        cityEditText = (EditText) rootView.findViewById(R.id.city_value_edit_text);
        zipEditText = (EditText) rootView.findViewById(R.id.zip_code_value_edit_text);

        // address, highway, exit number

        addressEditText = (EditText) rootView.findViewById(R.id.address_value_edit_text);
        highwayEditText = (EditText) rootView.findViewById(R.id.highway_value_edit_text);
        exitEditText = (EditText) rootView.findViewById(R.id.exit_value_edit_text);

        // note

        notesEditText = (EditText) rootView.findViewById(R.id.note_value_edit_text);

        // send button

        sendButton = (Button) rootView.findViewById(R.id.send_new_place_button);
        // All values are read at click time, and the position is the map's camera target rather
        // than the device location. The progress bar stays visible until the callback runs.
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                progressBar.setVisibility(View.VISIBLE);

                // The spinners' selected positions index the same adapters that fill them, so the
                // text sent is exactly what is shown.
                AddedPlace.addPlace(((String) placeTypesAdapter.getItem(placeTypesSpinner.getSelectedItemPosition())),
                        placeTitleEditText.getText().toString(),
                        mapFragment.getMap().getCameraPosition().target,
                        (String)statesAdapter.getItem(statesSpinner.getSelectedItemPosition()),
                        cityEditText.getText().toString(),
                        zipEditText.getText().toString(),
                        addressEditText.getText().toString(),
                        highwayEditText.getText().toString(),
                        exitEditText.getText().toString(),
                        notesEditText.getText().toString(),
                        new AddedPlace.AddPlaceCallback()
                        {
                            @Override
                            public void done(ParseException e)
                            {
                                progressBar.setVisibility(View.GONE);

                                // A null ParseException means the save succeeded.
                                Toast.makeText(getActivity(), e == null ? "Done" : "Can't save the place", Toast.LENGTH_SHORT).show();
                            }
                        }, getActivity());
            }
        });

        // Assigned after the send listener is set up, which works because that listener reads it
        // only on a click, after onCreateView has returned.
        progressBar = (ProgressBar) rootView.findViewById(R.id.sending_progress_bar);
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Zooms to level 18 and clears the search, so a leftover query and the keyboard disappear
     * after every move.
     */
    private void animateToLatLng(LatLng latLng)
    {
        mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0F));

        clearSearch();
    }

    /**
     * Converts a Location to a LatLng for the overload above.
     */
    private void animateToLatLng(Location location)
    {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        animateToLatLng(latLng);
    }

    private void clearSearch()
    {
        searchView.setText("");
        ViewUtils.closeKeyboard(getActivity());

        searchView.clearFocus();
    }

    /**
     * Finds the type's index in the names array and uses the same index in the parallel pins
     * array. The two arrays must therefore share length and order. The TypedArray is recycled once
     * its resource id has been read.
     */
    private void changeType(String type)
    {
        List<String> placesTypesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.place_types_array)));
        int index = placesTypesList.indexOf(type);

        TypedArray drawables = getResources().obtainTypedArray(R.array.place_types_pins_array);
        pinImageView.setImageResource(drawables.getResourceId(index, -1));
        drawables.recycle();
    }

    /**
     * Reads the name at the spinner's position from the same resource array the adapter was built
     * from.
     */
    private String getType()
    {
        List<String> placesTypesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.place_types_array)));
        return placesTypesList.get(placeTypesSpinner.getSelectedItemPosition());
    }

    /**
     * Selects the first state entry that contains the geocoded admin area as a substring. If no
     * entry matches, the selection is left as it was. A null area resets the spinner to its first
     * entry.
     */
    private void changeState(String state)
    {
        if(state != null)
        {
            List<String> statesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.states_array)));
            for(int i = 0; i < statesList.size(); i++)
            {
                String stateItem = statesList.get(i);

                if(stateItem.contains(state))
                {
                    statesSpinner.setSelection(i);
                    break;
                }
            }
        }
        else
        {
            statesSpinner.setSelection(0);
        }
    }

    /**
     * Every camera move, whether by drag, search or location, refreshes the coordinate labels.
     * When a network is available, it also starts a reverse lookup that refills the address
     * fields.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        LatLng latLng = cameraPosition.target;

        latitudeTextView.setText(String.valueOf(latLng.latitude));
        longitudeTextView.setText(String.valueOf(latLng.longitude));

        if(AppConnectionManager.checkNetwork(getActivity()))
        {
            GetAddressTask task = new GetAddressTask(getActivity(), GoogleMapUtils.convertLatLngToLocation(cameraPosition.target));
            task.execute();
        }
    }

    /**
     * Called from the map fragment's onResume, so the style is reapplied each time the map
     * resumes.
     */
    @Override
    public void onMapSetup(GoogleMap map)
    {
        BaseMapFragment.applyMapStyle(getActivity(), mapFragment.getMap(), toggleMapStyleButton);
    }

    /**
     * Runs the Geocoder off the main thread. The constructor that is used picks the direction: a
     * Location does a reverse lookup and a String does a forward lookup by name. Only a forward
     * lookup moves the camera.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, Address>
    {
        Context mContext;

        Location location;
        String placeInfo;

        public GetAddressTask(Context context, Location location)
        {
            super();
            mContext = context;

            this.location = location;
        }

        public GetAddressTask(Context context, String placeInfo)
        {
            super();
            mContext = context;

            this.placeInfo = placeInfo;
        }

        @Override
        protected Address doInBackground(Void... voids)
        {
            // Uses the device's default locale, so the returned address text is in that language.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            List<Address> addresses = null;

            if(location != null)
            {
                try
                {
                    // Asks for at most one match at the given coordinates.
                    addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // A failed lookup returns null, which onPostExecute handles the same way as no
                    // match.
                    return null;
                }
            }
            else if(placeInfo != null)
            {
                try
                {
                    // Looks up the suggestion text as a place name, at most one match.
                    addresses = geocoder.getFromLocationName(placeInfo, 1);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            // The Geocoder can return an empty list, and that is treated as no match.
            if(addresses != null && addresses.size() > 0)
            {
                return addresses.get(0);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Address address)
        {
            Log.e("TruckerPath", "address = " + address);
            // A fragment that has left its activity has no resources and no fields to fill.
            if(!isAdded())
            {
                return;
            }

            if(address != null)
            {
                if(placeInfo != null)
                {
                    // Only a name search moves the camera, and that move fires onCameraChange,
                    // which then starts a reverse lookup of the new centre.
                    mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(),
                            address.getLongitude()), 18.0F));
                }

                changeState(address.getAdminArea());
                cityEditText.setText(address.getLocality());
                zipEditText.setText(address.getPostalCode());

                String addressString = address.getAddressLine(0);

                if(address.getMaxAddressLineIndex() > 2)
                {
                    addressString += ", " + address.getAddressLine(1);
                    placeTitleEditText.setText(addressString);
                }
                else
                {
                    placeTitleEditText.setText(getType() + ", " + addressString);
                }

                addressEditText.setText(addressString);
            }
            else
            {
                // The "Can't find a place" toast appears only for a name search. A failed reverse
                // lookup just clears the fields.
                if(placeInfo != null)
                {
                    Toast.makeText(getActivity(), "Can't find a place", Toast.LENGTH_SHORT).show();
                }

                changeState(null);
                cityEditText.setText("");
                zipEditText.setText("");
                addressEditText.setText("");
                // With no address, the title falls back to the type name alone.
                placeTitleEditText.setText(getType());
            }
        }
    }

    /**
     * SupportMapFragment that forwards camera changes and touches to its host. The listeners are
     * held in fields set by newInstance, not in fragment arguments.
     */
    public static class ScrollableMapFragment extends SupportMapFragment
    {
        private AppLocationManager appLocationManager;

        private OnMapSetupListener mapSetupListener;
        private GoogleMap.OnCameraChangeListener cameraChangeListener;

        private OnTouchListener mListener;

        public static ScrollableMapFragment newInstance(GoogleMap.OnCameraChangeListener cameraChangeListener,
                                                        OnMapSetupListener mapSetupListener)
        {
            ScrollableMapFragment fragment = new ScrollableMapFragment();

            fragment.cameraChangeListener = cameraChangeListener;
            fragment.mapSetupListener = mapSetupListener;

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            TruckerPathApplication application = (TruckerPathApplication) getActivity().getApplication();
            appLocationManager = application.appLocationManager;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            final GoogleMap map = getMap();

            // The map's built-in buttons are turned off, since the form supplies its own location
            // and style buttons.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);

            // Turns on the map's my-location layer.
            map.setMyLocationEnabled(true);

            // The host styles the map before the camera listener is attached and before the first
            // camera move below.
            mapSetupListener.onMapSetup(map);

            // Wraps the host's listener so every camera change is passed on to it.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
            {
                @Override
                public void onCameraChange(CameraPosition cameraPosition)
                {
                        cameraChangeListener.onCameraChange(cameraPosition);
                }
            });

            // Each resume moves the camera to the last known location at zoom 18, which fires a
            // camera change and so a lookup.
            Location location = appLocationManager.getLastLocation();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18.0F));
        }

        /**
         * Adds a transparent, full-size overlay on the map view, so every touch passes through
         * TouchableWrapper.dispatchTouchEvent first.
         */
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance)
        {
            View layout = super.onCreateView(layoutInflater, viewGroup, savedInstance);
            TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

            frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            return layout;
        }

        public void setListener(OnTouchListener listener)
        {
            mListener = listener;
        }

        /**
         * Notifies the listener on finger down and finger up. It then returns the superclass
         * result, so the map still receives the whole gesture.
         */
        public class TouchableWrapper extends FrameLayout
        {
            public TouchableWrapper(Context context)
            {
                super(context);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        if (mListener != null)
                        {
                            mListener.onTouch();
                        }
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        if (mListener != null)
                        {
                            mListener.onTouch();
                        }
                    }
                    default:
                        break;
                }
                return super.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Callback raised by the map's touch overlay.
     */
    public interface OnTouchListener
    {
        void onTouch();
    }
}
